package com.hp.sdn.app.sentinel.collections;

import com.hp.sdn.app.sentinel.data.Func1NE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator that is also its own Iterable, so it can be read once by a for loop (or written by
 * Jackson as an array). remove() is not supported.
 */
public abstract class FuncIterator<T> implements Iterator<T>, Iterable<T> {

    @Override
    public FuncIterator<T> iterator() {
        return this;
    }

    public <R> FuncIterator<R> map(Func1NE<? super T, ? extends R> func) {
        return MappedIterator.create((Iterator<T>) this, func);
    }

    /**
     * Skips the null items of this iterator.
     */
    public FuncIterator<T> filterNonNull() {
        final Iterator<T> source = this;
        return new FuncIterator<T>() {
            private T nextItem;

            @Override
            public boolean hasNext() {
                while (nextItem == null && source.hasNext())
                    nextItem = source.next();
                return nextItem != null;
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                T item = nextItem;
                nextItem = null;
                return item;
            }
        };
    }

    /**
     * Reads the remaining items into a new list.
     */
    public List<T> toList() {
        List<T> list = new ArrayList<T>();
        while (hasNext())
            list.add(next());
        return list;
    }
}

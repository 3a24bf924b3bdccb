/*
 * Chains a list of iterators into one, reading each to its end before moving to the next.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the given iterators one after another.
 */
public final class CompositeIterator<T> extends FuncIterator<T> {
    private final List<Iterator<? extends T>> iterators;
    /**
     * Position of the iterator being read; it only ever moves forward.
     */
    private int index;

    private CompositeIterator(List<Iterator<? extends T>> iterators) {
        this.iterators = iterators;
    }

    public static <T> FuncIterator<T> create(List<Iterator<? extends T>> iterators) {
        return new CompositeIterator<T>(iterators);
    }

    @Override
    public boolean hasNext() {
        // Skips past exhausted iterators so that next() always reads from the current one; an
        // empty list yields no items.
        while (index < iterators.size()) {
            if (iterators.get(index).hasNext())
                return true;
            index++;
        }
        return false;
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return iterators.get(index).next();
    }
}

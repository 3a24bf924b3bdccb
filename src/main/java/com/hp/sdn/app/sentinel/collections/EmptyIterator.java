/*
 * An iterator with no items, shared as one instance for every element type.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.NoSuchElementException;

public final class EmptyIterator<T> extends FuncIterator<T> {
    private static final EmptyIterator<Object> INSTANCE = new EmptyIterator<Object>();

    private EmptyIterator() {
    }

    /**
     * The unchecked cast holds for any T because next() never returns an element.
     */
    @SuppressWarnings("unchecked")
    public static <T> FuncIterator<T> instance() {
        return (FuncIterator<T>) INSTANCE;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}

/*
 * Iterates an int array from start to end, boxing each value as it is read.
 */
package com.hp.sdn.app.sentinel.collections;

import java.util.NoSuchElementException;

/**
 * Reads the given array (not copied) once, boxing each value.
 */
public final class IntArrayIterator extends FuncIterator<Integer> {
    private final int[] values;
    /**
     * Index of the next value; it equals the length once exhausted, e.g. 3 for a three-item array.
     */
    private int index;

    public IntArrayIterator(int[] values) {
        this.values = values;
    }

    @Override
    public boolean hasNext() {
        return index < values.length;
    }

    @Override
    public Integer next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return values[index++];
    }
}

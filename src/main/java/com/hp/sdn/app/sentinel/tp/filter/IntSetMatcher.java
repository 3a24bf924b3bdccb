/*
 * Base for matchers that test an entry field against a fixed set of int ids, using a linear scan
 * of a primitive array.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.collections.IntArrayIterator;

import java.util.Collection;
import java.util.Iterator;

public abstract class IntSetMatcher extends TPMatcher {

    protected final int[] values;

    /**
     * Keeps the varargs array itself, so later writes to a passed array change what matches.
     */
    IntSetMatcher(int... values) {
        this.values = values;
    }

    /**
     * Sizes the array first. A Collection reports its size directly, while any other Iterable is
     * walked once to count and then again to copy. A null element fails when it is unboxed.
     */
    IntSetMatcher(Iterable<Integer> values) {
        int size;
        if (values instanceof Collection) {
            size = ((Collection)values).size();
        } else {
            Iterator<Integer> iter = values.iterator();
            size = 0;
            while (iter.hasNext()) {
                iter.next();
                ++size;
            }
        }
        this.values = new int[size];
        int i = 0;
        for (int v : values) {
            this.values[i++] = v;
        }
    }

    public boolean matches(int id) {
        // An empty or null set matches no id.
        if (values == null || values.length == 0) {
            return false;
        }
        for (int v : values) {
            if (id == v) {
                return true;
            }
        }
        return false;
    }

    public Iterable<Integer> values() {
        return new IntArrayIterator(values);
    }
}

/*
 * Wraps a source iterator and applies a function lazily, once per next() call, without caching
 * anything.
 */
package com.hp.sdn.app.sentinel.collections;

import com.hp.sdn.app.sentinel.data.Func1NE;

import java.util.Iterator;

/**
 * Applies a function to each item of the source as it is read.
 */
public final class MappedIterator<A, B> extends FuncIterator<B> {
    private final Iterator<A> source;
    private final Func1NE<? super A, ? extends B> func;

    private MappedIterator(Iterator<A> source, Func1NE<? super A, ? extends B> func) {
        this.source = source;
        this.func = func;
    }

    /**
     * A null source gives null.
     */
    public static <A, B> MappedIterator<A, B> create(Iterable<A> source, Func1NE<? super A, ? extends B> func) {
        // The Iterable overload takes its iterator from the source at creation time, not at first
        // read.
        return source == null ? null : new MappedIterator<A, B>(source.iterator(), func);
    }

    public static <A, B> MappedIterator<A, B> create(Iterator<A> source, Func1NE<? super A, ? extends B> func) {
        return source == null ? null : new MappedIterator<A, B>(source, func);
    }

    @Override
    public boolean hasNext() {
        // The mapped sequence has exactly the source's length, and exhaustion errors come from the
        // source itself.
        return source.hasNext();
    }

    @Override
    public B next() {
        return func.apply(source.next());
    }
}

package com.hp.sdn.app.sentinel.data;

/**
 * A Func1 that throws no checked exception.
 */
public interface Func1NE<A, R> extends Func1<A, R> {
    @Override
    R apply(A a);
}

package com.hp.sdn.app.sentinel.data;

/**
 * A function of one argument that may throw.
 */
public interface Func1<A, R> {
    R apply(A a) throws Exception;
}

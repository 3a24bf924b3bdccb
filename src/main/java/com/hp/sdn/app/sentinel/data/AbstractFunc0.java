package com.hp.sdn.app.sentinel.data;

/**
 * A function of no argument that can stand where a Func1 is taken; the input is ignored.
 */
public abstract class AbstractFunc0<R> implements Func1<Object, R> {

    public abstract R apply() throws Exception;

    @Override
    public final R apply(Object ignored) throws Exception {
        return apply();
    }
}

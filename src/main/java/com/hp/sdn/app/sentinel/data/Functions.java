/*
 * Generic function helpers; identity builds a fresh Func1NE on each call, and it returns its
 * argument unchanged.
 */
package com.hp.sdn.app.sentinel.data;

public final class Functions {
    private Functions() {
    }

    public static <T> Func1NE<T, T> identity() {
        return new Func1NE<T, T>() {
            @Override
            public T apply(T t) {
                return t;
            }
        };
    }
}

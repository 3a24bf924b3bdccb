/*
 * Abstract yes-or-no test over a value, implemented by subclasses.
 */
package com.hp.sdn.app.sentinel.data;

public abstract class Predicate<T> {
    public abstract boolean test(T t);
}

/*
 * An action consuming one value, with no result, that may throw.
 */
package com.hp.sdn.app.sentinel.data;

public interface Proc1<T> {
    void call(T t) throws Exception;
}

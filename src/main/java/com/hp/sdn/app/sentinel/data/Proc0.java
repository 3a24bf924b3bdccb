/*
 * An action with no argument or result that may throw.
 */
package com.hp.sdn.app.sentinel.data;

public interface Proc0 {
    void call() throws Exception;
}

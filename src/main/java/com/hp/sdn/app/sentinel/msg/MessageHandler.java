/*
 * Callback that receives one team message of type M.
 */
package com.hp.sdn.app.sentinel.msg;

public interface MessageHandler<M> {
    void handle(M msg);
}

/*
 * Kinds of change applied to an entry: add, update or remove.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

public enum TPAction {
    ADD, UPDATE, REMOVE;
}

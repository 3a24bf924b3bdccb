package com.hp.sdn.app.sentinel.tp.protocol;

/**
 * One entry of a feed file together with the action (add, update, remove) the file gives for it.
 */
public final class TPActionEntry {
    public final TPAction action;
    public final TPEntry entry;

    public TPActionEntry(TPAction action, TPEntry entry) {
        this.action = action;
        this.entry = entry;
    }
}

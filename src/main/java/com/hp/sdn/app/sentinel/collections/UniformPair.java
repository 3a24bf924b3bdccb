/*
 * Holds two final values of independent types A and B, with no null checks and identity-based
 * equality.
 */
package com.hp.sdn.app.sentinel.collections;

public final class UniformPair<A, B> {
    private final A first;
    private final B second;

    public UniformPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}

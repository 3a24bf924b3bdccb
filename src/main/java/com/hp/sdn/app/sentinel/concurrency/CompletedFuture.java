package com.hp.sdn.app.sentinel.concurrency;

/**
 * A future that is complete from the start.
 */
public final class CompletedFuture {
    private CompletedFuture() {
    }

    public static <T> Future<T> success(T value) {
        return Futures.success(value);
    }
}

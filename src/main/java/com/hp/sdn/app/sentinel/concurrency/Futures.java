/*
 * Builds futures that are already complete and combines two futures into one future of a pair.
 */
package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;

public final class Futures {
    private Futures() {
    }

    public static <T> Future<T> success(T value) {
        Future<T> future = new Future<T>();
        // The future is completed before it is returned, so every callback added later runs at
        // once on the caller's thread.
        future.complete(Result.success(value));
        return future;
    }

    public static <T> Future<T> failure(Exception e) {
        Future<T> future = new Future<T>();
        future.complete(Result.<T>failure(e));
        return future;
    }

    /**
     * Completes with both values once both succeed, or with the first failure.
     */
    public static <A, B> Future<UniformPair<A, B>> zip(final Future<A> first, final Future<B> second) {
        final Future<UniformPair<A, B>> res = new Future<UniformPair<A, B>>();
        first.onComplete(new Proc1<Result<A>>() {
            @Override
            public void call(final Result<A> a) {
                if (a.isFailure()) {
                    res.complete(Result.<UniformPair<A, B>>failure(a.failure()));
                    return;
                }
                // second is consulted only after first succeeds; e.g. first succeeding with 1 and
                // second with "x" gives the pair (1, "x").
                second.onComplete(new Proc1<Result<B>>() {
                    @Override
                    public void call(Result<B> b) {
                        res.complete(b.isFailure() ? Result.<UniformPair<A, B>>failure(b.failure())
                                : Result.success(new UniformPair<A, B>(a.success(), b.success())));
                    }
                });
            }
        });
        // Listens for an early failure of second, so the result fails without waiting for first;
        // the earliest completion wins because complete() ignores later calls.
        second.onFailure(new Proc1<Exception>() {
            @Override
            public void call(Exception e) {
                res.complete(Result.<UniformPair<A, B>>failure(e));
            }
        });
        return res;
    }
}

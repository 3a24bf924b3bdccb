/*
 * Holds a result that is set once and lets callbacks chain onto it. complete() stores the result
 * under the monitor, detaches the callback list and runs the callbacks after releasing the lock.
 * onComplete either queues a callback or, if a result is already there, runs it at once. map,
 * flatMap and recover each create a new future that is fed by a callback on this one. safeResult
 * blocks on the same monitor that complete() notifies.
 */
package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A value that completes once, with a result or a failure. Callbacks run on the completing thread,
 * or at once on the caller's thread when added after completion. A failure passes unchanged
 * through map and flatMap to the end of a chain.
 */
public class Future<T> {
    private static final Logger logger = LoggerFactory.getLogger(Future.class);

    /**
     * Null until completion; a non-null value marks the future as done.
     */
    private Result<T> result;
    /**
     * Pending callbacks; the list is set to null at completion, after which onComplete runs
     * callbacks directly instead of adding them.
     */
    private List<Proc1<? super Result<T>>> callbacks = new ArrayList<Proc1<? super Result<T>>>();

    /**
     * Completes this future; only the first completion counts. Returns false when it was already
     * complete.
     */
    public boolean complete(Result<T> res) {
        List<Proc1<? super Result<T>>> toRun;
        synchronized (this) {
            if (result != null)
                return false;
            result = res;
            // Detaching the list under the lock means each callback added before completion runs
            // once here, and later ones take the immediate path in onComplete.
            toRun = callbacks;
            callbacks = null;
            // Wakes any thread waiting in safeResult.
            notifyAll();
        }
        // Callbacks run after the lock is released, so a callback can call back into this future
        // without holding its monitor.
        for (Proc1<? super Result<T>> callback : toRun)
            run(callback, res);
        return true;
    }

    private static <T> void run(Proc1<? super Result<T>> callback, Result<T> res) {
        // An exception from one callback is logged and does not stop the remaining callbacks.
        try {
            callback.call(res);
        } catch (Exception e) {
            logger.warn("Future callback failed", e);
        }
    }

    public Future<T> onComplete(Proc1<? super Result<T>> callback) {
        Result<T> res;
        synchronized (this) {
            // The check and the registration share one lock, so a callback cannot slip in between
            // them and be lost.
            res = result;
            if (res == null)
                callbacks.add(callback);
        }
        if (res != null)
            run(callback, res);
        return this;
    }

    public Future<T> onSuccess(final Proc1<? super T> callback) {
        return onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) throws Exception {
                if (res.isSuccess())
                    callback.call(res.success());
            }
        });
    }

    public Future<T> onFailure(final Proc1<? super Exception> callback) {
        return onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) throws Exception {
                if (res.isFailure())
                    callback.call(res.failure());
            }
        });
    }

    public <R> Future<R> map(final Func1<? super T, ? extends R> func) {
        final Future<R> next = new Future<R>();
        onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) {
                // A failure is forwarded unchanged and the function is never called.
                if (res.isFailure()) {
                    next.complete(Result.<R>failure(res.failure()));
                    return;
                }
                Result<R> mapped;
                try {
                    // An exception thrown by func becomes the failure of the next future only;
                    // e.g. a parse error inside map fails the downstream chain.
                    mapped = Result.<R>success(func.apply(res.success()));
                } catch (Exception e) {
                    mapped = Result.failure(e);
                }
                next.complete(mapped);
            }
        });
        return next;
    }

    public Future<Void> map(final Proc1<? super T> proc) {
        // Wraps the procedure as a function that returns null, giving a Future<Void> that
        // completes when proc finishes.
        return map(new Func1<T, Void>() {
            @Override
            public Void apply(T value) throws Exception {
                proc.call(value);
                return null;
            }
        });
    }

    public <R> Future<R> flatMap(final Func1<? super T, Future<R>> func) {
        final Future<R> next = new Future<R>();
        onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) {
                if (res.isFailure()) {
                    next.complete(Result.<R>failure(res.failure()));
                    return;
                }
                Future<R> inner;
                try {
                    // An exception thrown here fails the result directly, without any inner
                    // future.
                    inner = func.apply(res.success());
                } catch (Exception e) {
                    next.complete(Result.<R>failure(e));
                    return;
                }
                // A null inner future fails the result with a NullPointerException rather than
                // leaving it incomplete.
                if (inner == null) {
                    next.complete(Result.<R>failure(new NullPointerException("flatMap function returned no future")));
                    return;
                }
                // The outer result mirrors the inner future's success or failure once the inner
                // future completes.
                inner.onComplete(new Proc1<Result<R>>() {
                    @Override
                    public void call(Result<R> innerRes) {
                        next.complete(innerRes);
                    }
                });
            }
        });
        return next;
    }

    /**
     * Turns a failure into a value; a failure of the function itself fails the result.
     */
    public Future<T> recover(final Func1<? super Exception, ? extends T> func) {
        final Future<T> next = new Future<T>();
        onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) {
                // A success passes through unchanged; func only ever sees failures.
                if (res.isSuccess()) {
                    next.complete(res);
                    return;
                }
                Result<T> recovered;
                try {
                    recovered = Result.<T>success(func.apply(res.failure()));
                } catch (Exception e) {
                    recovered = Result.failure(e);
                }
                next.complete(recovered);
            }
        });
        return next;
    }

    /**
     * Waits up to the timeout; gives the value, or null on failure, time-out or interruption.
     */
    public T safeResult(long timeout, TimeUnit unit) {
        // The deadline is computed once so that repeated waits share one time budget; e.g. with a
        // 2 s timeout, a wakeup after 0.5 s leaves about 1.5 s more to wait.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            try {
                while (result == null) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0)
                        return null;
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }
            // A success gives its value, while a failure gives null, the same as a timeout.
            return result.isSuccess() ? result.success() : null;
        }
    }
}

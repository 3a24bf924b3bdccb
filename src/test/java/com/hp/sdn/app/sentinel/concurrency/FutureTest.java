/*
 * Tests Future chaining and completion. A failure skips the map and flatMap steps and reaches
 * recover. Callbacks attached after completion still run. safeResult waits up to a timeout and
 * yields null on failure or timeout. zip pairs two results or fails as soon as either input fails.
 */
package com.hp.sdn.app.sentinel.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FutureTest {

    /**
     * Adds one to its input; the chains below use it so that each step's effect shows in the final
     * number.
     */
    private static final Func1<Integer, Integer> INC = new Func1<Integer, Integer>() {
        @Override
        public Integer apply(Integer v) {
            return v + 1;
        }
    };

    @Test
    public void failureCarriedToEndOfChainAndRecovered() {
        final Exception boom = new Exception("boom");
        final List<Integer> ran = new ArrayList<Integer>();
        Future<Integer> start = new Future<Integer>();
        Future<Integer> chain = start.map(INC).flatMap(new Func1<Integer, Future<Integer>>() {
            @Override
            public Future<Integer> apply(Integer v) {
                ran.add(v);
                return Futures.success(v * 2);
            }
        }).map(INC);
        final AtomicReference<Exception> seen = new AtomicReference<Exception>();
        Future<Integer> recovered = chain.recover(new Func1<Exception, Integer>() {
            @Override
            public Integer apply(Exception e) {
                seen.set(e);
                return -1;
            }
        });
        // Completing the head with a failure must skip both INC steps and the flatMap body, so ran
        // stays empty and recover sees the very same exception.
        start.complete(Result.<Integer>failure(boom));
        assertEquals(Integer.valueOf(-1), recovered.safeResult(1, TimeUnit.SECONDS));
        assertSame(boom, seen.get());
        // The chain itself stays failed; safeResult turns that failure into null.
        assertNull(chain.safeResult(1, TimeUnit.SECONDS));
        assertEquals(0, ran.size());
        // On the success path, 1 goes through INC to 2, flatMap doubles it to 4, and INC gives 5.
        // recover(null) is never invoked on a success, so the value passes through.
        assertEquals(Integer.valueOf(5), Futures.success(1).map(INC).flatMap(new Func1<Integer, Future<Integer>>() {
            @Override
            public Future<Integer> apply(Integer v) {
                return Futures.success(v * 2);
            }
        }).map(INC).recover(null).safeResult(1, TimeUnit.SECONDS));
    }

    @Test
    public void callbacksAddedAfterCompletionRun() {
        final List<Object> got = new ArrayList<Object>();
        // Both futures are already complete when the callbacks are attached; the size check right
        // after shows each callback ran before its attach call returned.
        Futures.success("v").onSuccess(new Proc1<String>() {
            @Override
            public void call(String v) {
                got.add(v);
            }
        });
        final Exception e = new Exception();
        Futures.<String>failure(e).onFailure(new Proc1<Exception>() {
            @Override
            public void call(Exception x) {
                got.add(x);
            }
        });
        assertEquals(2, got.size());
        assertSame(e, got.get(1));
    }

    @Test
    public void safeResultWaitsAndGivesNullOnFailureOrTimeOut() throws Exception {
        // A future that is never completed gives null once the 20 ms wait expires.
        assertNull(new Future<String>().safeResult(20, TimeUnit.MILLISECONDS));
        assertNull(Futures.<String>failure(new Exception()).safeResult(1, TimeUnit.SECONDS));
        final Future<String> later = new Future<String>();
        // Completes the future from another thread after about 50 ms, so safeResult must block
        // until then, well inside its 5 s limit.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                later.complete(Result.success("done"));
            }
        });
        t.start();
        assertEquals("done", later.safeResult(5, TimeUnit.SECONDS));
        t.join();
    }

    @Test
    public void zipPairsValuesOrFailsOnEither() {
        Future<String> second = new Future<String>();
        Future<UniformPair<Integer, String>> zipped = Futures.zip(Futures.success(1), second);
        // With the second input still pending the zip cannot complete, so a short wait yields
        // null.
        assertNull(zipped.safeResult(10, TimeUnit.MILLISECONDS));
        second.complete(Result.success("b"));
        UniformPair<Integer, String> pair = zipped.safeResult(1, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(1), pair.getFirst());
        assertEquals("b", pair.getSecond());

        final AtomicReference<Exception> failed = new AtomicReference<Exception>();
        Exception e = new Exception();
        // The first input never completes, yet the zip fails at once with the second input's
        // exception, so zip does not wait for both inputs.
        Futures.zip(new Future<Integer>(), Futures.<String>failure(e)).onFailure(new Proc1<Exception>() {
            @Override
            public void call(Exception x) {
                failed.set(x);
            }
        });
        assertSame(e, failed.get());
    }
}

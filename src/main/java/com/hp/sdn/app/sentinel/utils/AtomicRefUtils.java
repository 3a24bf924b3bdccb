package com.hp.sdn.app.sentinel.utils;

import com.hp.sdn.app.sentinel.data.Func1;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicRefUtils {
    private AtomicRefUtils() {
    }

    /**
     * Sets the reference to func applied to its current value, retrying until no other thread
     * changed it in between; returns the new value. A checked exception from func is rethrown
     * wrapped in a RuntimeException.
     */
    public static <T> T update(AtomicReference<T> ref, Func1<T, T> func) {
        while (true) {
            T current = ref.get();
            T next;
            try {
                next = func.apply(current);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (ref.compareAndSet(current, next))
                return next;
        }
    }
}

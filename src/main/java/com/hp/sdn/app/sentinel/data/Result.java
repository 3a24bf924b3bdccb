/*
 * Holds either a value or an exception. Success is decided only by the failure being null, so
 * success(null) is a success holding null, and success() on a failure returns null.
 */
package com.hp.sdn.app.sentinel.data;

/**
 * The outcome of a computation: a value on success, an exception on failure.
 */
public final class Result<T> {
    private final T value;
    private final Exception failure;

    private Result(T value, Exception failure) {
        this.value = value;
        this.failure = failure;
    }

    public static <T> Result<T> success(T value) {
        return new Result<T>(value, null);
    }

    public static <T> Result<T> failure(Exception failure) {
        return new Result<T>(null, failure);
    }

    public boolean isSuccess() {
        return failure == null;
    }

    public boolean isFailure() {
        return failure != null;
    }

    public T success() {
        return value;
    }

    public Exception failure() {
        return failure;
    }
}

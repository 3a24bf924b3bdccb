/*
 * Unchecked exception pairing a message with a FailureReason. INVALID, the only reason, is what
 * BaseCodec and Entry.Action throw for missing mandatory fields or unknown actions.
 */
package com.hp.sdn.app.sentinel.exceptions;

/**
 * A request that cannot be completed, with the reason why.
 */
public class CompletionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum FailureReason {
        INVALID
    }

    private final FailureReason failureReason;

    public CompletionException(FailureReason failureReason, String message) {
        super(message);
        this.failureReason = failureReason;
    }

    public FailureReason getFailureReason() {
        return failureReason;
    }
}

/*
 * Unchecked exception for parse failures, built from a message or a cause.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

public class ParsingError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParsingError(String message) {
        super(message);
    }

    public ParsingError(Exception cause) {
        super(cause);
    }

}

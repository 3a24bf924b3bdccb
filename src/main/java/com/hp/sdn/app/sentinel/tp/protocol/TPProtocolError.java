package com.hp.sdn.app.sentinel.tp.protocol;

/**
 * A nonzero status code answered by the feed server.
 */
public class TPProtocolError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public TPProtocolError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

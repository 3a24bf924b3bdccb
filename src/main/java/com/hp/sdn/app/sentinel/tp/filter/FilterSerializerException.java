/*
 * Runtime exception for failures while serializing or deserializing filters.
 */
package com.hp.sdn.app.sentinel.tp.filter;

public class FilterSerializerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FilterSerializerException(String message) {
        super(message);
    }

    public FilterSerializerException(String message, Exception cause) {
        super(message, cause);
    }
}

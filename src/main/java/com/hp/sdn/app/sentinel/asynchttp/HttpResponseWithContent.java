package com.hp.sdn.app.sentinel.asynchttp;

/**
 * A successful answer with its body fully read.
 */
public final class HttpResponseWithContent<T> {
    private final T content;

    HttpResponseWithContent(T content) {
        this.content = content;
    }

    public T content() {
        return content;
    }
}

package com.hp.sdn.app.sentinel.asynchttp;

import java.io.InputStream;

/**
 * A successful answer whose body is still open; the reader must close it (ByteChunkWriter does).
 */
public final class HttpResponse {
    private final InputStream content;

    HttpResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}

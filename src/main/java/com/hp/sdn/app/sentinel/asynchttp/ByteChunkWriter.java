package com.hp.sdn.app.sentinel.asynchttp;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream in chunks on the calling thread. The input is closed; the output is flushed but
 * left open for its owner.
 */
public final class ByteChunkWriter {
    private static final int CHUNK_SIZE = 8192;

    private ByteChunkWriter() {
    }

    public static Future<Void> write(OutputStream out, InputStream in) {
        try {
            try {
                byte[] buf = new byte[CHUNK_SIZE];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return Futures.failure(e);
        }
        return Futures.success(null);
    }
}

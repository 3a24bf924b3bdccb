/*
 * Converts values of T to and from byte streams, reporting failures as IOException.
 */
package com.hp.sdn.app.sentinel.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {
    void serialize(T value, OutputStream out) throws IOException;

    T deserialize(InputStream in) throws IOException;
}

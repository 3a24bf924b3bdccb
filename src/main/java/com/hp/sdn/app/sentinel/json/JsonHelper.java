package com.hp.sdn.app.sentinel.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.hp.sdn.app.sentinel.json.codec.BaseCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the JSON serializers; all of them use the mapper shared with the codecs
 * (BaseCodec.mapper). Writing and reading close the given stream, as Jackson does by default.
 */
public abstract class JsonHelper {

    protected void toJson(Object value, OutputStream out) throws IOException {
        BaseCodec.mapper.writeValue(out, value);
    }

    protected <T> T fromJson(InputStream in, Class<T> type) throws IOException {
        return BaseCodec.mapper.readValue(in, type);
    }

    /**
     * A UTF-8 generator whose writeObject uses the shared mapper.
     */
    protected JsonGenerator createGenerator(OutputStream out) throws IOException {
        return BaseCodec.mapper.createGenerator(out);
    }

    /**
     * A parser whose readValueAs uses the shared mapper.
     */
    protected JsonParser createParser(InputStream in) throws IOException {
        return BaseCodec.mapper.createParser(in);
    }
}

/*
 * Accepts a JSON codec for the class it encodes.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.sdn.app.sentinel.json.codec.BaseCodec;

public interface JsonCodecRegistry {
    <T> void registerCodec(Class<T> type, BaseCodec<T> codec);
}

/*
 * Stores codecs in a concurrent map keyed by the encoded class. Registering a class again replaces
 * its earlier codec, and the map rejects a null type or codec.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.sdn.app.sentinel.json.codec.BaseCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the registered codecs by the class they encode.
 */
public class JsonCodecRegistryImpl implements JsonCodecRegistry {
    private final Map<Class<?>, BaseCodec<?>> codecs = new ConcurrentHashMap<Class<?>, BaseCodec<?>>();

    @Override
    public <T> void registerCodec(Class<T> type, BaseCodec<T> codec) {
        codecs.put(type, codec);
    }
}

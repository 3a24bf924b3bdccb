package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.concurrency.Future;

/**
 * A stored value. load() gives null when nothing is stored; a store whose name ends in .gz is kept
 * gzip-compressed.
 */
public interface AsyncConfigStore<T> {
    Future<T> load();

    Future<Void> save(T value);

    void saveSync(T value) throws Exception;
}

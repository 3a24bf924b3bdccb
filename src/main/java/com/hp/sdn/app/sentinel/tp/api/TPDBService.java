/*
 * Declares the store for the threat-data database: asynchronous loading, an availability check,
 * access to the current copy, updates from fetched data, and clearing.
 */
package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.tp.DBClassHolder;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;

public interface TPDBService {

    String DATA_FILE_NAME = "tpData.json.gz";
    String META_DATA_FILE_NAME = "tpMetaData.json";

    Future<DBClassHolder.Database> load();

    boolean isAvailable();

    DBClassHolder.Database getDatabase();

    Future<DBClassHolder.Database> update(TPData tpData);

    void clear();
}

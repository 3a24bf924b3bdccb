/*
 * Declares the network side of the threat-data feed: fetching an update and checking whether an
 * access key is valid. Both requests run on an executor the caller supplies.
 */
package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.tp.impl.TPProtocolServiceManager;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;

import java.util.concurrent.ExecutorService;

public interface TPProtocolService {

    /**
     * Passes the current data and metadata versions with the request, so the call can return the
     * changes against what is already held.
     */
    Future<TPData> getUpdate(final ExecutorService requestExecutor,
                              final String baseUrl,
                              final String key,
                              final String dataVersion,
                              final String metaVersion);

    /**
     * Gets key validation status.
     */
    Future<TPProtocolServiceManager.KeyValidationResult> validateKey(final ExecutorService requestExecutor,
                                                                              final String baseUrl,
                                                                              final String key);


}

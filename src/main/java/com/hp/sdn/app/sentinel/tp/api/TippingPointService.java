/*
 * Declares the main threat-data service. It covers lookups of FQDN entries (raw, or paired with a
 * filter's action), iteration over all entries a filter selects, and the feed's connection, proxy
 * and timing settings. It also exposes key validity, metadata, the default UI filter and the
 * stored configuration.
 */
package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public interface TippingPointService {

    /**
     * Finds an entry for the FQDN and pairs it with the action from the filter named by filterKey.
     * The one-argument overload below returns only the raw entry.
     */
    public abstract TPResolvableActionEntry<TPEntry.FQDN> findByFQDN(String fqdn, String filterKey);

    public abstract TPEntry.FQDN findByFQDN(String fqdn);

    /**
     * Iterates every entry that the filter named by filterKey selects, each paired with its
     * resolved action.
     */
    public abstract FuncIterator<TPResolvableActionEntry<TPEntry>> getAllFilteredEntries(String filterKey);

    public abstract String getKey();

    public abstract String getBaseURL();

    public abstract long getLastUpdateTime();

    public abstract long getLastSuccessfullCheckTime();

    public abstract long getLastCheckTime();

    /**
     * Reports key validity as a String rather than a boolean.
     */
    public abstract String isKeyValid();

    public abstract String getProxyAddress();

    public abstract int getProxyPort();

    public abstract boolean getProxyEnabled();

    public abstract long getUpdateInterval();

    public abstract void getFullUpdate();

    public boolean isAvailable();

    public MetaData getMetaData();

    public abstract TPFilter buildDefaultUIFilter();
    
    public abstract TippingPointConfig getTpConfig();
    
    public abstract void setTpConfig(TippingPointConfig tpConfig);
}

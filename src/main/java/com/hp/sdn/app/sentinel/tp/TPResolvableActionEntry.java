/*
 * Pairs one entry with an action and the MetaData that turns its numeric geo, source and type
 * codes into readable values, and presents the result as a resolver Entry. It reports the
 * TP_BLACKLIST dictionary and the DNS entry type. Its CEF extensions add the looked-up values, the
 * score and both dates to the common fields.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.resolver.DictionaryEntry;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class TPResolvableActionEntry<T extends TPEntry> implements Entry {

    public final T entry;
    public final Action action;

    private final MetaData metaData;

    public TPResolvableActionEntry(T entry, Action action, MetaData metaData) {
        this.entry = entry;
        this.action = action;
        this.metaData = metaData;
    }

    public String getGeoValue() {
        // A null geo code gives null without a lookup; the source code below is handled the same
        // way, while the type code is always looked up.
        return entry.geo == null ? null : metaData.geoEntries.getValue(entry.geo.intValue());
    }

    public String getSourceValue() {
        return entry.source == null ? null : metaData.sourceEntries.getValue(entry.source.intValue());
    }

    public String getThreatType() {
        return metaData.typeEntries.getValue(entry.type);
    }

    @Override
    public DictionaryType getDictionaryType() {
        return DictionaryType.TP_BLACKLIST;
    }

    @Override
    public String getEntry() {
        // The entry is read through fqdn(), whatever T is declared as.
        return entry.fqdn().dName;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public CefExtensions getCefExtensions() {
        // Adds threat type, source, geo, score and both dates after the common extensions; null
        // geo or source values are passed to add as they are.
        return DictionaryEntry.getCommonCefExtentions(this).add("threatType", getThreatType()).add("source", getSourceValue()).add("geo",
                getGeoValue()).add("score", entry.score).add("created", entry.creationDate).add("updated", entry.updateDate).build();
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.DNS;
    }
}

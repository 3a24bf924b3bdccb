package com.hp.sdn.app.sentinel.resolver;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;

public final class DictionaryEntry {
    private DictionaryEntry() {
    }

    /**
     * A builder holding the fields every entry shares: dictionary type, entry, action and entry
     * type. Null values are left out.
     */
    public static CefExtensions.Builder getCommonCefExtentions(Entry entry) {
        Entry.DictionaryType dictionaryType = entry.getDictionaryType();
        Entry.Action action = entry.getAction();
        Entry.EntryType entryType = entry.getEntryType();
        return new CefExtensions.Builder()
                .add("dictionaryType", dictionaryType == null ? null : dictionaryType.name())
                .add("entry", entry.getEntry())
                .add("action", action == null ? null : action.getAction())
                .add("entryType", entryType == null ? null : entryType.name());
    }
}

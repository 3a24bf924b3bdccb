/*
 * Holds versioned lookup tables that map numeric ids to names for three categories: geo, type and
 * source. Each Entries is built either from a parsed LIST, whose values are mapped lazily to
 * Entry, or from any Iterable of Entry. The entries are copied into an insertion-ordered,
 * unmodifiable map keyed by id. A category that is absent gets the shared EMPTY instance, so the
 * three getters never return null.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.collections.MappedIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.LIST;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Value;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MetaData {

    /**
     * Immutable id and name pair; equality and hash cover both fields, and a null value is
     * allowed.
     */
    public static final class Entry {

        public final int id;
        public final String value;

        /**
         * Package-private default giving id 0 and a null value.
         */
        Entry() {
            this(0, null);
        }

        public Entry(int id, String value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Entry other = (Entry) obj;
            if (id != other.id)
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }

    }

    public static final class Entries implements Iterable<Entry> {

        /**
         * Shared by every MetaData that lacks a list; it has a null description and no entries.
         */
        public static final Entries EMPTY = new Entries(null, Collections.<Entry> emptyList());

        public final String description;

        private final Map<Integer, Entry> values;

        public Entries(LIST values) {
            this(values.getDescription(), MappedIterator.create(values.getValue().iterator(),
                    new Func1NE<Value, Entry>() {
                        @Override
                        public Entry apply(Value v) {
                            return new Entry(v.getId(), v.getValue());
                        }
                    }));
        }

        /**
         * A duplicate id replaces the earlier entry but keeps that entry's position, because
         * LinkedHashMap preserves first-insertion order. For example, (1,"a"), (2,"b"), (1,"c")
         * iterates as 1→"c", 2→"b", with size 2.
         */
        public Entries(String description, Iterable<Entry> entries) {
            LinkedHashMap<Integer, Entry> map = new LinkedHashMap<>();
            for (Entry entry : entries) {
                map.put(entry.id, entry);
            }
            this.description = description;
            this.values = Collections.unmodifiableMap(map);
        }

        public String getValue(int id) {
            Entry entry = this.values.get(id);
            // Null both for an unknown id and for a known id whose value is null.
            return (entry == null) ? null : entry.value;
        }

        /**
         * Reverse lookup by linear scan in insertion order, ignoring case; the first match wins. A
         * null name never matches, and the result is null when nothing matches.
         */
        public Integer getId(String name) {
            for (Entry entry : this.values.values()) {
                if (entry.value != null && entry.value.equalsIgnoreCase(name)) {
                    return entry.id;
                }
            }
            return null;
        }

        public int size() {
            return this.values.size();
        }

        @Override
        public Iterator<Entry> iterator() {
            // Iterates the unmodifiable view, so remove through this iterator throws
            // UnsupportedOperationException.
            return this.values.values().iterator();
        }

    }

    public final String version;
    public final Entries geoEntries;
    public final Entries typeEntries;
    public final Entries sourceEntries;

    public MetaData(String version, LIST geo, LIST type, LIST source) {
        this.version = version;
        // A missing list maps to EMPTY, so its description is lost along with its entries.
        this.geoEntries = (geo == null) ? Entries.EMPTY : new Entries(geo);
        this.typeEntries = (type == null) ? Entries.EMPTY : new Entries(type);
        this.sourceEntries = (source == null) ? Entries.EMPTY : new Entries(source);
    }

    public MetaData(String version, String geoDescription, Iterable<Entry> geo, String typeDescription,
            Iterable<Entry> type, String sourceDescription, Iterable<Entry> source) {
        this.version = version;
        // A description is kept only when its entry iterable is non-null.
        this.geoEntries = (geo == null) ? Entries.EMPTY : new Entries(geoDescription, geo);
        this.typeEntries = (type == null) ? Entries.EMPTY : new Entries(typeDescription, type);
        this.sourceEntries = (source == null) ? Entries.EMPTY : new Entries(sourceDescription, source);
    }

    public MetaData() {
        // Null version with all three categories empty.
        this(null, null, null, null, null, null, null);
    }

    public Entries getGeoEntries() {
        return geoEntries;
    }

    public Entries getTypeEntries() {
        return typeEntries;
    }

    public Entries getSourceEntries() {
        return sourceEntries;
    }

}

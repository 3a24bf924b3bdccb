/*
 * Holds three entry lists (FQDN, IPv4 and IPv6), a version label and a domain finder that is built
 * over the FQDN list at construction. Changes never alter an existing instance. updated() copies
 * the lists into insertion-ordered maps in a Builder, applies ADD, UPDATE and REMOVE actions to
 * them, and builds a new instance from the maps' values. FQDN keys are lower-cased names and IP
 * keys are CIDR strings, so a new entry with an equal key replaces the old one and keeps the old
 * one's position.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.tp.protocol.TPAction;
import com.hp.sdn.app.sentinel.tp.protocol.TPActionEntry;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TPEntriesDB {

    private static final class Builder {

        /**
         * Fixes the result type to String, so the FQDN and IP key functions share one interface.
         */
        interface ToKeyFunc<T extends TPEntry> extends Func1NE<T, String> {
        };

        private static final Logger logger = LoggerFactory.getLogger(Builder.class);

        private static final ToKeyFunc<TPEntry.FQDN> fqdnToKey = new ToKeyFunc<TPEntry.FQDN>() {
            @Override
            public String apply(TPEntry.FQDN entry) {
                // English-locale lower-casing matches DomainEntryFinder, so names that differ only
                // in case share one key.
                return entry.dName.toLowerCase(Locale.ENGLISH);
            }
        };

        private static final ToKeyFunc<TPEntry.IP> ipToKey = new ToKeyFunc<TPEntry.IP>() {
            @Override
            public String apply(TPEntry.IP entry) {
                return entry.cidr;
            }
        };

        private String version;

        private Map<String, TPEntry.FQDN> fqdnEntries;
        private Map<String, TPEntry.IPv4> ipv4Entries;
        private Map<String, TPEntry.IPv6> ipv6Entries;

        private Builder(String version, Collection<TPEntry.FQDN> fqdns, Collection<TPEntry.IPv4> ipv4s, Collection<TPEntry.IPv6> ipv6s) {
            this.version = version;
            this.fqdnEntries = buildMap(fqdns, fqdnToKey);
            this.ipv4Entries = buildMap(ipv4s, ipToKey);
            this.ipv6Entries = buildMap(ipv6s, ipToKey);
        }

        private Builder(TPEntriesDB db) {
            this(db.version, db.fqdn, db.ipv4, db.ipv6);
        }

        /**
         * Fills the map in collection order. A later element whose key equals an earlier one's
         * replaces the earlier value but keeps its position, so duplicates collapse to the last
         * one seen; a null collection gives Collections.emptyMap().
         */
        private static <V extends TPEntry> Map<String, V> buildMap(Collection<V> coll, ToKeyFunc<? super V> toKey) {
            if (coll == null)
                return Collections.emptyMap();

            Map<String, V> map = new LinkedHashMap<String, V>(coll.size());
            for (V v : coll)
                map.put(toKey.apply(v), v);

            return map;
        }

        /**
         * Sets the new version, then applies the actions in iteration order, so a later action on
         * the same key overrides an earlier one.
         */
        public Builder withUpdatedEntries(String version, Iterable<TPActionEntry> iter) {
            this.version = version;

            for (TPActionEntry el : iter)
                update(el.entry, el.action);

            return this;
        }

        /**
         * Dispatches on the entry's kind; an entry that is none of the three kinds is skipped.
         */
        private void update(TPEntry entry, TPAction action) {
            if (entry.isFQDN())
                updateEntry(fqdnEntries, entry.fqdn(), action, fqdnToKey);
            else if (entry.isIPv4())
                updateEntry(ipv4Entries, entry.ipv4(), action, ipToKey);
            else if (entry.isIPv6())
                updateEntry(ipv6Entries, entry.ipv6(), action, ipToKey);
        }

        private static <T extends TPEntry> void updateEntry(Map<String, T> entries, T entry, TPAction action, Func1<? super T, String> toKey) {
            final String key;
            // Any exception from the key function is rethrown as a RuntimeException, which stops
            // the whole update part-way.
            try {
                key = toKey.apply(entry);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            switch (action) {
                case ADD:
                    entries.put(key, entry);
                    break;

                // An UPDATE for a missing key logs a warning but still inserts the entry, so in
                // that case it acts like ADD.
                case UPDATE:
                    T found = entries.get(key);
                    if (found == null)
                        logger.warn("No entry with key='{}' found to update.", key);
                    entries.put(key, entry);
                    break;

                case REMOVE:
                    // Removing a key that is not present changes nothing.
                    entries.remove(key);
                    break;
            }
        }

        TPEntriesDB build() {
            return new TPEntriesDB(this);
        }
    }

    public final String version;

    private final List<TPEntry.FQDN> fqdn;
    private final List<TPEntry.IPv4> ipv4;
    private final List<TPEntry.IPv6> ipv6;

    private final DomainEntryFinder domainFinder;

    public TPEntriesDB() {
        // Null version and empty lists, so the counts are 0 and every findFQDN returns null.
        this(null, Collections.<TPEntry.FQDN>emptyList(), Collections.<TPEntry.IPv4>emptyList(),
                Collections.<TPEntry.IPv6>emptyList());
    }

    public TPEntriesDB(String dataVersion, List<TPEntry.FQDN> fqdns, List<TPEntry.IPv4> ipv4s, List<TPEntry.IPv6> ipv6s) {
        this.version = dataVersion;
        this.fqdn = fqdns;
        this.ipv4 = ipv4s;
        this.ipv6 = ipv6s;

        // The finder is built once, here, from the given FQDN list; the lists are stored as given,
        // not copied.
        this.domainFinder = new DomainEntryFinder(fqdns);
    }

    /**
     * Copies each map's values into a new list in the map's iteration order.
     */
    TPEntriesDB(Builder builder) {
        this(builder.version, new ArrayList<TPEntry.FQDN>(builder.fqdnEntries.values()),
                new ArrayList<TPEntry.IPv4>(builder.ipv4Entries.values()),
                new ArrayList<TPEntry.IPv6>(builder.ipv6Entries.values()));
    }

    /**
     * Sums the three list sizes in int and then widens the result to long.
     */
    public long getCount() {
        return fqdn.size() + ipv4.size() + ipv6.size();
    }

    public long getFQDNCount() {
        return fqdn.size();
    }

    /**
     * Case-insensitive lookup that also matches parent domains, following DomainEntryFinder.find;
     * returns null when nothing covers the name.
     */
    public TPEntry.FQDN findFQDN(String value) {
        return domainFinder.find(value);
    }

    public List<TPEntry.FQDN> fqdn() {
        return fqdn;
    }

    public List<TPEntry.IPv4> ipv4() {
        return ipv4;
    }

    public List<TPEntry.IPv6> ipv6() {
        return ipv6;
    }

    /**
     * Returns a new database with the given version; this instance keeps its own lists and
     * version.
     */
    public TPEntriesDB updated(String version, Iterable<TPActionEntry> iter) {
        return new Builder(this).withUpdatedEntries(version, iter).build();
    }
}

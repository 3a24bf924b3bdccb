/*
 * Indexes domain-name entries by their last two labels and finds the entry that covers a name,
 * either the name itself or one of its parent domains. Names are lower-cased with the English
 * locale on both insert and lookup, so matching ignores case. Each two-label key holds at most one
 * entry for the key itself, plus a lazily made map of longer names under it. An entry flagged
 * isHost matches only its exact name; any other entry also covers every subdomain below it.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DomainEntryFinder {
    private final static class Subdomains {
        private TPEntry.FQDN entry;
        private HashMap<String, TPEntry.FQDN> subdomainsMap;

        void add(String domain, TPEntry.FQDN entry) {
            if (subdomainsMap == null)
                subdomainsMap = new HashMap<String, TPEntry.FQDN>();

            subdomainsMap.put(domain, entry);
        }

        boolean hasSubdomains() {
            return subdomainsMap != null;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(DomainEntryFinder.class);

    private final Map<String, Subdomains> topLevelDomains;

    public DomainEntryFinder(Collection<TPEntry.FQDN> entries) {
        // The capacity is sized to the entry count, which bounds the number of distinct keys.
        this.topLevelDomains = new HashMap<String, Subdomains>(entries.size());
        for (TPEntry.FQDN entry : entries)
            addEntry(entry);
    }

    private static String getTopLevels(String domain) {
        int pos = domain.lastIndexOf('.');
        pos = (pos < 0 ? -1 : domain.lastIndexOf('.', pos - 1));

        String topLevels;
        if (pos < 0)
            topLevels = domain;
        else
            topLevels = domain.substring(pos + 1);

        return topLevels;
    }

    private void addEntry(TPEntry.FQDN entry) {
        String domain = entry.dName.toLowerCase(Locale.ENGLISH);
        String topDomains = getTopLevels(domain);

        // A key without a dot means the name has a single label; it is logged and left out of the
        // index, so find never returns it.
        if (topDomains.indexOf('.') < 0)
            logger.warn("Top level domain in TippingPoint database: {}", domain);
        else {
            Subdomains subdomains = getOrCreateSubdomainMap(topDomains);
            // A name equal to its key becomes the key's own entry and replaces any earlier one; a
            // longer name goes into the map, where a repeated name also replaces the earlier
            // entry.
            if (topDomains.length() == domain.length())
                subdomains.entry = entry;
            else
                subdomains.add(domain, entry);
        }
    }

    public TPEntry.FQDN find(String name) {
        String domain = name.toLowerCase(Locale.ENGLISH);

        String topDomain = getTopLevels(domain);
        Subdomains subdomains = topLevelDomains.get(topDomain);
        if (subdomains == null)
            return null;

        TPEntry.FQDN res = null;
        if (subdomains.hasSubdomains())
            for (int dotPos = -1; res == null && dotPos < domain.length() - topDomain.length(); dotPos = domain.indexOf('.', dotPos + 1)) {
                String domainToFind = domain.substring(dotPos + 1);
                res = subdomains.subdomainsMap.get(domainToFind);
                if (res != null) {
                    // A host entry counts only when it matched the full name at dotPos -1; as a
                    // parent of a longer name it is discarded and the search goes on to shorter
                    // suffixes.
                    if (res.isHost && dotPos > 0)
                        res = null;
                }
            }
        // Falls back to the key's own entry when no longer name matched; if that entry is a host,
        // it matches only a lookup of exactly the key.
        if (res == null && subdomains.entry != null)
            if (!subdomains.entry.isHost || domain.length() == topDomain.length())
                res = subdomains.entry;

        return res;
    }

    private Subdomains getOrCreateSubdomainMap(String domain) {
        Subdomains subdomains = topLevelDomains.get(domain);
        if (subdomains == null) {
            subdomains = new Subdomains();
            topLevelDomains.put(domain, subdomains);
        }

        return subdomains;
    }
}

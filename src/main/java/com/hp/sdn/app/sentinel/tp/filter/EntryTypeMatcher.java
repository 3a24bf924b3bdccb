/*
 * Matches an entry when it is of any one of the listed kinds: FQDN, IPv4 or IPv6.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.collections.MappedIterator;
import com.hp.sdn.app.sentinel.data.Functions;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EntryTypeMatcher extends TPMatcher {

    private final List<TPEntryType> values;

    /**
     * Keeps a fixed-size view of the given array without copying it.
     */
    public EntryTypeMatcher(TPEntryType... values) {
        this.values = Arrays.asList(values);
    }

    /**
     * Copies the iterable into an unmodifiable list through an identity mapping.
     */
    public EntryTypeMatcher(Iterable<TPEntryType> values) {
        this.values = Collections.unmodifiableList(
                MappedIterator.create(values, Functions.<TPEntryType>identity()).toList()
        );
    }

    public Iterable<TPEntryType> values() {
        return values;
    }

    @Override
    public boolean test(TPEntry entry) {
        // An empty type list matches nothing. This is unlike AndMatcher, where an empty list
        // matches everything.
        if (values == null || values.isEmpty()) {
            return false;
        }
        for (TPEntryType type : values) {
            if (typeMatches(type, entry)) {
                return true;
            }
        }
        return false;
    }

    private boolean typeMatches(TPEntryType type, TPEntry entry) {
        boolean res;
        // Each type is checked with the entry's own predicate. Any other enum value never matches.
        switch (type) {
            case FQDN:
                res = entry.isFQDN();
                break;
            case IPv4:
                res = entry.isIPv4();
                break;
            case IPv6:
                res = entry.isIPv6();
                break;
            default:
                res = false;
        }
        return res;
    }
}

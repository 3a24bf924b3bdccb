/*
 * Matches an entry whose geo id is one of the given ids.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class GeoMatcher extends IntSetMatcher {


    public GeoMatcher(int... values) {
        super(values);
    }

    public GeoMatcher(Iterable<Integer> values) {
        super(values);
    }

    @Override
    public boolean test(TPEntry entry) {
        // Entries without a geo id never match, whatever ids are listed.
        return entry.geo != null && matches(entry.geo);
    }

}

/*
 * Matches an entry whose type is in a fixed set of integer threat-type codes, using the inherited
 * matches.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class ThreatTypeMatcher extends IntSetMatcher {
    public ThreatTypeMatcher(final int... values) {
        super(values);
    }

    public ThreatTypeMatcher(final Iterable<Integer> values) {
        super(values);
    }

    @Override
    public boolean test(final TPEntry entry) {
        return matches(entry.type);
    }
}

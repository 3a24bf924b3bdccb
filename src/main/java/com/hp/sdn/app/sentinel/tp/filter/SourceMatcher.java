/*
 * Matches entries whose source is in a fixed integer set, with membership decided by the inherited
 * matches.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class SourceMatcher extends IntSetMatcher {

    public SourceMatcher(final int... values) {
        super(values);
    }

    public SourceMatcher(final Iterable<Integer> values) {
        super(values);
    }

    @Override
    public boolean test(final TPEntry entry) {
        // An entry with no source never matches.
        return entry.source != null && matches(entry.source);
    }    
}

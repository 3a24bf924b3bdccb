/*
 * Matches entries whose score lies strictly between two bounds.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public final class ScoreBetweenMatcher extends TPMatcher {

    public final int value1;
    public final int value2;

    public ScoreBetweenMatcher(int value1, int value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    @Override
    public boolean test(TPEntry entry) {
        // Both bounds are exclusive. For example, with 20 and 60, a score of 20 or 60 fails and a
        // score of 21 passes. If value1 >= value2, nothing can match.
        return entry.score > value1 && entry.score < value2;
    }

}

/*
 * Checks how TPFilter picks an action. Its matchers are tried in order, an inactive matcher never
 * matches, and the first active matcher whose conditions all hold supplies the action; when
 * nothing matches the result is null. Also pins the default filter's threshold.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import org.junit.Test;

public class FilterMatchingTest {

    /**
     * Only the score varies; type, source and geo are 1 and both dates are 0.
     */
    private static TPEntry fqdn(int score) {
        return new TPEntry.FQDN(1, 1, 1, score, 0L, 0L, "evil.com", false);
    }

    private static TPEntry ipv4(int score) {
        return new TPEntry.IPv4(1, 1, 1, score, 0L, 0L, "10.0.0.0/8");
    }

    @Test
    public void firstMatchingActiveMatcherWins() {
        TPActionMatcher inactive = TPActionMatcher.builder().withAction(Action.DROP).withActive(false).build();
        assertNull(inactive.apply(fqdn(100)));
        TPFilter filter = new TPFilter(inactive,
                TPActionMatcher.builder().withAction(Action.DROP).withScore(ScoreMatcher.Relation.GT, 90).build(),
                TPActionMatcher.builder().withAction(Action.NOTIFY).withEntryType(TPEntryType.FQDN).build());
        // Score 95 passes GT 90 for any entry type. Score 90 fails it, so only the fqdn matcher
        // catches it, and an IPv4 entry matches nothing.
        assertSame(Action.DROP, filter.apply(fqdn(95)));
        assertSame(Action.DROP, filter.apply(ipv4(95)));
        assertSame(Action.NOTIFY, filter.apply(fqdn(90)));
        assertNull(filter.apply(ipv4(90)));
    }

    @Test
    public void defaultFilterDropsHighScoringFqdnOnly() {
        TPFilter def = TPFiltersService.defaultFilter;
        // 80 drops and 79 does not, so the default acts on scores of 80 and above, and only for
        // fqdn entries.
        assertSame(Action.DROP, def.apply(fqdn(80)));
        assertNull(def.apply(fqdn(79)));
        assertNull(def.apply(ipv4(100)));
    }
}

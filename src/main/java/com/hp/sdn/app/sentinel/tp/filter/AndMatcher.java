/*
 * Matches an entry only when every child matcher accepts it, stopping at the first child that
 * rejects it.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AndMatcher extends TPMatcher {

    private final List<TPMatcher> matchers;

    /**
     * Arrays.asList wraps the given array without copying it, so later writes to that array show
     * through. The list also has a fixed size.
     */
    public AndMatcher(TPMatcher... matchers) {
        this.matchers = Arrays.asList(matchers);
    }

    /**
     * Copies the list into an unmodifiable one, so later changes to the caller's list have no
     * effect.
     */
    public AndMatcher(List<TPMatcher> matchers) {
        this.matchers = Collections.unmodifiableList(new ArrayList<>(matchers));
    }
    
    @Override
    public boolean test(TPEntry entry) {
        // With no child matchers the loop never runs and every entry matches.
        for (TPMatcher matcher : matchers) {
            if (!matcher.test(entry)) {
                return false;
            }
        }
        return true;
    }

    public Iterable<TPMatcher> matchers() {
        return matchers;
    }
    
}

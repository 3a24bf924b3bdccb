/*
 * Binds a group of entry matchers to one action. The Builder collects matchers in insertion order,
 * and build combines them into a single AndMatcher. apply then yields the action only when this
 * matcher is active and that AndMatcher accepts the entry, and null otherwise. The set-based and
 * score helpers replace any earlier matcher of the same class instead of adding a second one.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher.Relation;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TPActionMatcher implements Func1NE<TPEntry, Entry.Action> {
    private static final Logger LOG = LoggerFactory.getLogger(TPActionMatcher.class.getName());

    public static final class Builder {
        private List<TPMatcher> matchers = new LinkedList<TPMatcher>();
        private Action action;
        /**
         * Matchers start active unless withActive(false) is called.
         */
        private boolean active = true;
        
        public TPActionMatcher build() {
            // An unset action defaults to NOTIFY, and this default is also written back into the
            // builder.
            if (action == null) {
                action = Action.NOTIFY;
            }
            
            return new TPActionMatcher(this);
        }
        
        public Builder withActive(final boolean active) {
            this.active = active;
            return this;
        }
        
        public Builder withAction(final Action action) {
            this.action = action;
            return this;
        }
        
        /**
         * Appends without removing anything, so two matchers of the same class can coexist. Unlike
         * the typed helpers below, this never replaces.
         */
        public Builder withMatcher(final TPMatcher... matchers) {
            this.matchers.addAll(Arrays.asList(matchers));
            return this;
        }
        
        public Builder withMatcher(final Iterable<TPMatcher> matchers) {
            for (final TPMatcher matcher : matchers) {
                this.matchers.add(matcher);
            }
            return this;
        }
        
        private void removeMatchers(final Class<? extends TPMatcher> matcherClass) {
            Iterator<TPMatcher> iter = this.matchers.iterator();
            while (iter.hasNext()) {
                TPMatcher matcher = iter.next();
                if (matcherClass.isInstance(matcher)) {
                    iter.remove();
                }
            }            
        }
        
        /**
         * Drops every matcher of the new matcher's runtime class and then appends it, so the
         * replacement moves to the end of the evaluation order.
         */
        private Builder withMatcherReplaced(final TPMatcher matcher) {
            removeMatchers(matcher.getClass());
            return withMatcher(matcher);
        }

        public Builder withScore(final Relation relop, final int value) {
            // Replaces only a previous ScoreMatcher, so a ScoreBetweenMatcher added earlier stays
            // alongside it.
            return withMatcherReplaced(new ScoreMatcher(relop, value));
        }

        public Builder withScoreBetween(final int value1, final int value2) {
            return withMatcherReplaced(new ScoreBetweenMatcher(value1, value2));
        }
        
        public Builder withGeo(final int... values) {
            // A null array or iterable leaves the builder unchanged, so optional criteria can be
            // passed straight through. The same holds for the threat-type, entry-type and source
            // helpers.
            return values == null ? this : withMatcherReplaced(new GeoMatcher(values));
        }
        
        public Builder withGeo(final Iterable<Integer> values) {
            return values == null ? this : withMatcherReplaced(new GeoMatcher(values));
        }
        
        public Builder withThreatType(final int... values) {
            return values == null ? this : withMatcherReplaced(new ThreatTypeMatcher(values));
        }
        
        public Builder withThreatType(final Iterable<Integer> values) {
            return values == null ? this : withMatcherReplaced(new ThreatTypeMatcher(values));
        }
        
        public Builder withEntryType(final TPEntryType... values) {
            return values == null ? this : withMatcherReplaced(new EntryTypeMatcher(values));
        }
        
        public Builder withEntryType(final Iterable<TPEntryType> values) {
            return values == null ? this : withMatcherReplaced(new EntryTypeMatcher(values));
        }
        
        public Builder withSource(final int... values) {
            return values == null ? this : withMatcherReplaced(new SourceMatcher(values));
        }
        
        public Builder withSource(final Iterable<Integer> values) {
            return values == null ? this : withMatcherReplaced(new SourceMatcher(values));
        }
    }
    
    public final Action action;
    private final AndMatcher matcher;
    public final boolean active;

    private TPActionMatcher(final Builder builder) {
        active = builder.active;
        action = builder.action;
        matcher = new AndMatcher(builder.matchers);
    }

    @Override
    public Action apply(final TPEntry entry) {
        // Null signals that this matcher yields no action, either because it is inactive or
        // because the combined matchers reject the entry. When it is inactive, the matchers are
        // not consulted.
        return active && matcher.test(entry) ? action : null;
    }
    
    public static Builder builder() {
        return new Builder();
    }

    public Iterable<TPMatcher> matchers() {
        // Exposes the matchers held by the AndMatcher, which the JSON serializer walks to fill its
        // per-type fields.
        return matcher.matchers();
    }
}

/*
 * Declares the service that loads and manages the threat-data filters. It also provides three
 * ready-made filters built from TPActionMatcher: one that matches nothing, one that matches
 * everything, and a default that drops high-scoring domain-name entries. Callers use load to get
 * the filters asynchronously, then look them up by id or name and add, remove or update them.
 */
package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPActionMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.filter.TPMatcher;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

public interface TPFiltersService {

    String CONFIG_FILE_NAME = "tpFilters.json";
    String DEFAULT_FILTER_ID = "tp-default-filter-id";
    String DEFAULT_FILTER_NAME = "Default";
    String DEFAULT_FILTER_DESC = "Default RepDV Filter";
    int MIN_SCORE = 80;
    Entry.Action DEFAULT_ACTION = Entry.Action.DROP;
    String MINIMAL_FILTER_ID = "tp-minimal-filter-id";
    String MINIMAL_FILTER_NAME = "tp-minimal-filter";
    String MAXIMAL_FILTER_ID = "tp-maximal-filter-id";
    String MAXIMAL_FILTER_NAME = "tp-maximal-filter";

    /**
     * A matcher that rejects every entry, so a filter built on it selects no entries.
     */
    TPMatcher NONE_MATCHER = new TPMatcher() {
        @Override
        public boolean test(TPEntry anyEntry) {
            return false;
        }
    };

    /**
     * A matcher that accepts every entry, so a filter built on it selects all entries.
     */
    TPMatcher ALL_MATCHER = new TPMatcher() {
        @Override
        public boolean test(TPEntry anyEntry) {
            return true;
        }
    };

    /**
     * A notify-only filter whose matcher accepts nothing, so no entries ever reach its action.
     */
    static TPFilter noneFilter = new TPFilter(
            MINIMAL_FILTER_ID,
            MINIMAL_FILTER_NAME,
            MINIMAL_FILTER_NAME,
            TPActionMatcher.builder()
                    .withAction(Entry.Action.NOTIFY)
                    .withMatcher(NONE_MATCHER)
                    .build());

    /**
     * A notify-only filter whose matcher accepts every entry.
     */
    static TPFilter allFilter = new TPFilter(
            MAXIMAL_FILTER_ID,
            MAXIMAL_FILTER_NAME,
            MAXIMAL_FILTER_NAME,
            TPActionMatcher.builder()
                    .withAction(Entry.Action.NOTIFY)
                    .withMatcher(ALL_MATCHER)
                    .build());

    /**
     * The default filter drops FQDN entries scoring greater than MIN_SCORE - 1 (79). For
     * whole-number scores this means 80 or above, so MIN_SCORE itself is included even though the
     * relation is a strict greater-than.
     */
    static TPFilter defaultFilter = new TPFilter(
            DEFAULT_FILTER_ID,
            DEFAULT_FILTER_NAME,
            DEFAULT_FILTER_DESC,
            TPActionMatcher.builder()
                    .withAction(DEFAULT_ACTION)
                    .withScore(ScoreMatcher.Relation.GT, MIN_SCORE - 1)
                    .withEntryType(TPEntryType.FQDN)
                    .build());

    Future<TPFilters> load();

    TPFilter findFilter(String filterId);

    TPFilter findFilterByName(String filterName);

    TPFilters getFilters();

    boolean addFilter(TPFilter filter);

    void removeFilter(String filterId);

    void updateFilter(TPFilter filter);
}

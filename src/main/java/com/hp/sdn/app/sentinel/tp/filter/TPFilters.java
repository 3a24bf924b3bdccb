/*
 * Holds filters keyed by id in insertion order, and the instance never changes after construction.
 * added, removed and updated each return a new instance built from a copy of the map, or this when
 * nothing changes. Lookups go by id directly or by a case-insensitive name scan.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TPFilters implements Iterable<TPFilter> {
    private final Map<String, TPFilter> filters;
    
    public static TPFilters create(final Iterable<TPFilter> filters) {
        return new TPFilters(filters);
    }

    public TPFilters(final Iterable<TPFilter> filters) {
        if (filters == null) {
            this.filters = Collections.emptyMap();
        } else {
            final Map<String, TPFilter> map = new LinkedHashMap<String, TPFilter>();
            for (final TPFilter af : filters) {
                // With duplicate ids the later filter wins but keeps the position where that id
                // first appeared, as LinkedHashMap does on a repeated key.
                map.put(af.id, af);
            }
            this.filters = Collections.unmodifiableMap(map);
        }
    }
    
    private TPFilters(final Map<String, TPFilter> map) {
        // Wraps the map without copying it, so callers hand over a fresh map they no longer touch.
        this.filters = map == null ? Collections.<String, TPFilter>emptyMap() : Collections.unmodifiableMap(map);
    }
    
    public TPFilters() {
        // The cast selects the private Map constructor over the Iterable one, giving an empty
        // collection.
        this((Map) null);
    }

    public TPFilter find(final String id) {
        return this.filters.get(id);
    }
            
    public TPFilter findByName(final String name) {
        for (final TPFilter filter : this.filters.values()) {
            // Case-insensitive; with repeated names the first in insertion order wins. A filter
            // without a name never matches.
            if (filter.getName() != null && filter.getName().equalsIgnoreCase(name)) {
                return filter;
            }
        }
        return null;
    }
            
    public TPFilters removed(final String id) {
        if (this.filters.containsKey(id)) {
            final Map<String, TPFilter> tmp = new LinkedHashMap<String, TPFilter>(this.filters);
            tmp.remove(id);
            return new TPFilters(tmp);
        } else {
            return this;
        }
    }
    
    public TPFilters added(final TPFilter entry) {
        if (entry == null) {
            return this;
        }
        
        final Map<String, TPFilter> tmp = new LinkedHashMap<String, TPFilter>(this.filters);
        // An existing id is replaced in place and keeps its position.
        tmp.put(entry.id, entry);
        return new TPFilters(tmp);
    }
    
    public TPFilters updated(final String id, final TPFilter entry) {
        if (entry == null) {
            // With a non-null entry the id argument is ignored, and entry.id decides which filter
            // is replaced.
            return removed(id);
        } else {
            return added(entry);
        }
    }
    
    @Override
    public Iterator<TPFilter> iterator() {
        return this.filters.values().iterator();
    }        
}

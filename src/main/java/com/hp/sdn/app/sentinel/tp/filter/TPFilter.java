/*
 * Names an ordered list of action matchers and resolves an entry to the action of the first
 * matcher that yields one. The list is copied into an immutable list at construction, while name
 * and desc stay mutable. Every constructor funnels into the id-and-iterable form, which assigns a
 * random UUID when no id is given.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.google.common.collect.ImmutableList;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public class TPFilter implements Iterable<TPActionMatcher>, Func1NE<TPEntry, Action> {
    public final String id;
    public String name;
    public String desc;
    public final ImmutableList<TPActionMatcher> matchingAction;
    
    public TPFilter(final Iterable<TPActionMatcher> matchingAction) {
        this(null, matchingAction);
    }

    public TPFilter(final TPActionMatcher... matchingAction) {
        this(null, Arrays.asList(matchingAction));
    }
    
    public TPFilter(final String id, final Iterable<TPActionMatcher> matchingAction) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
        // Guava's copyOf takes a snapshot, so later changes to the passed iterable are not seen,
        // and it rejects null elements.
        this.matchingAction = ImmutableList.copyOf(matchingAction);
    }
    
    public TPFilter(final String id, final String name, final String desc, final Iterable<TPActionMatcher> matchingAction) {
        this(id, matchingAction);
        
        this.name = name;
        this.desc = desc;
    }
    
    public TPFilter(final String id, final TPActionMatcher... matchingAction) {
        this(id, Arrays.asList(matchingAction));
    }
    
    public TPFilter(final String id, final String name, final String desc, final TPActionMatcher... matchingAction) {
        this(id, matchingAction);
        
        this.name = name;
        this.desc = desc;
    }

    @Override
    public Iterator<TPActionMatcher> iterator() {
        return this.matchingAction.iterator();
    }

    @Override
    public Action apply(final TPEntry entry) {
        // The first match wins. With matchers A (inactive), B and C, where B and C both accept the
        // entry, the result is B's action and C is never evaluated.
        for (final TPActionMatcher f : this.matchingAction) {
            final Action action = f.apply(entry);
            if (action != null) {
                return action;
            }
        }
        // Null means no matcher produced an action.
        return null;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "TPFilter{" +
                "id=" + id +
                ", name=" + name +
                ", desc=" + desc +
                '}';
    }
}

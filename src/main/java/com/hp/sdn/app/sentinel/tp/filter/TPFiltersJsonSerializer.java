/*
 * Converts a TPFilters collection to and from JSON through small mirror classes that Jackson binds
 * by their public fields and accessors. There is one JsonFilter per filter, one JsonMatchingAction
 * per action matcher, and JsonScore or JsonScoreBetween for the score matchers. Writing maps each
 * filter to its mirror and emits them as one array. Reading parses a list of mirrors and converts
 * each back through the same builder the rest of the code uses. Enum-like values are written in
 * lower case and read case-insensitively, and an unknown value or matcher type raises a
 * RuntimeException.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.hp.sdn.app.sentinel.collections.MappedIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher.Relation;
import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class TPFiltersJsonSerializer extends JsonHelper implements Serializer<TPFilters> {
    protected static final class JsonScoreBetween {
        /**
         * Holds the two bounds as a JSON array, for example [10, 90].
         */
        public List<Integer> score;
        
        JsonScoreBetween() {  
        }
        
        JsonScoreBetween(final ScoreBetweenMatcher matcher) {
            this.score = Arrays.asList(matcher.value1, matcher.value2);
        }
        
        public ScoreBetweenMatcher toScoreBetweenMatcher() {
            // Any array length other than two is rejected; [10, 90] becomes
            // ScoreBetweenMatcher(10, 90) with the order kept.
            if (score.size() != 2) {
                throw new RuntimeException("Expected 2 score values but got " + score.size());
            }
            return new ScoreBetweenMatcher(score.get(0), score.get(1));
        }
    }
    
    protected static final class JsonScore {
        /**
         * Kept private so Jackson goes through the String getter and setter, which write the
         * relation as a lower-case name such as gt.
         */
        private Relation cond;
        public int value;
                        
        JsonScore() {
        }
        
        JsonScore(final ScoreMatcher matcher) {
            this.cond = matcher.cond;
            this.value = matcher.value;
        }
        
        public void setCond(final String value) {
            this.cond = toTestCond(value);
        }
                
        private static Relation toTestCond(final String value) {
            for (final Relation v: Relation.values()) {
                // The comparison ignores case, so gteq, GTEQ and GteQ all give GTEQ. Anything
                // else, including null, throws.
                if (v.name().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            throw new RuntimeException("Unknown condition: " + value);
        }

        public String getCond() {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the
            // written name always parses back.
            return cond.name().toLowerCase(Locale.ENGLISH);
        }

        public ScoreMatcher toScoreMatcher() {
            return new ScoreMatcher(this.cond, this.value);
        }
    }
    
    protected static final class JsonMatchingAction {
        /**
         * Because this is a primitive, a JSON object that omits active yields an inactive matcher.
         */
        public boolean active;
        /**
         * Private like action, so JSON reads and writes entry types as lower-case strings through
         * the accessors below rather than as enum values.
         */
        private Iterable<TPEntryType> entryType;
        private Action action;
        public JsonScore score;
        public JsonScoreBetween scoreBetween;
        public Iterable<Integer> geo;
        public Iterable<Integer> threatType;
        public Iterable<Integer> source;
        
        JsonMatchingAction() {
        }

        JsonMatchingAction(final TPActionMatcher matcher) {
            this.action = matcher.action;
            this.active = matcher.active;
            
            // Each recognized matcher type fills one field. If the same type appears twice, the
            // later one overwrites the earlier in the JSON form.
            for (final TPMatcher m : matcher.matchers()) {
                if (m instanceof GeoMatcher) {
                    this.geo = ((GeoMatcher) m).values();
                } else if (m instanceof ThreatTypeMatcher) {
                    this.threatType = ((ThreatTypeMatcher) m).values();
                } else if (m instanceof EntryTypeMatcher) {
                    this.entryType = ((EntryTypeMatcher) m).values();
                } else if (m instanceof ScoreMatcher) {
                    this.score = new JsonScore((ScoreMatcher) m);
                } else if (m instanceof ScoreBetweenMatcher) {
                    this.scoreBetween = new JsonScoreBetween((ScoreBetweenMatcher) m);
                } else if (m instanceof SourceMatcher) {
                    this.source = ((SourceMatcher) m).values();
                } else {
                    // Any other matcher type has no JSON field and aborts serialization.
                    throw new RuntimeException("Unsupported matcher " + m.getClass());
                }
            }
        }
        
        public TPActionMatcher toMatchingAction() {
            // Null sets are skipped by the builder's null checks, and a null action becomes NOTIFY
            // in build, so absent JSON fields simply drop those criteria.
            final TPActionMatcher.Builder builder = TPActionMatcher.builder()
                    .withAction(this.action)
                    .withActive(this.active)
                    .withEntryType(this.entryType)
                    .withThreatType(this.threatType)
                    .withSource(this.source)
                    .withGeo(this.geo);
            // Score matchers go through the appending withMatcher, so score and scoreBetween can
            // both be present on one action matcher.
            if (this.score != null) {
                builder.withMatcher(this.score.toScoreMatcher());
            }
            if (this.scoreBetween != null) {
                builder.withMatcher(this.scoreBetween.toScoreBetweenMatcher());
            }
            return builder.build();
        }
                
        public String getAction() {
            return this.action == null ? null : this.action.getAction();
        }
        
        public void setAction(final String value) {
            for (final Action v: Action.values()) {
                // Compares against each Action's string form, ignoring case. No match, including a
                // null value, throws.
                if (v.getAction().equalsIgnoreCase(value)) {
                    this.action = v;
                    return;
                }
            }
            throw new RuntimeException("Unknown action value: " + value);
        }
                
        /**
         * The setters take a Collection, which Jackson can build from a JSON array, while the
         * field stays an Iterable shared with the copy constructor.
         */
        public void setGeo(final Collection<Integer> values) {
            this.geo = values;
        }
        
        public void setThreatType(final Collection<Integer> values) {
            this.threatType = values;
        }
        
        public void setSource(final Collection<Integer> values) {
            this.source = values;
        }
                
        public Iterable<String> getEntryType() {
            // Each entry type is written as its lower-case constant name.
            return MappedIterator.create(this.entryType, new Func1NE<TPEntryType, String>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public String apply(final TPEntryType value) {
                    return value.name().toLowerCase(Locale.ENGLISH);
                }
            });
        }
        
        public void setEntryType(final Collection<String> values) {
            // Each string is turned into a TPEntryType through toEntryType, which throws on a name
            // it does not recognize.
            this.entryType = MappedIterator.create(values, new Func1NE<String, TPEntryType>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public TPEntryType apply(final String value) {
                    return toEntryType(value);
                }
            });
        }
                
        private static TPEntryType toEntryType(final String value) {
            for (final TPEntryType v: TPEntryType.values()) {
                if (v.name().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            throw new RuntimeException("Unknown entry type: " + value);
        }
    }
    
    protected static final class JsonFilter {
        public String id;
        public String name;
        public String desc;
        public Iterable<JsonMatchingAction> matchers;
        
        protected JsonFilter() {
        }

        JsonFilter(final TPFilter filter) {
            this.id = filter.id;
            this.name = filter.getName();
            this.desc = filter.getDesc();
            // The filter iterates over its action matchers, so each one becomes one JSON object in
            // the matchers array.
            this.matchers = MappedIterator.create(filter, new Func1NE<TPActionMatcher, JsonMatchingAction>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public JsonMatchingAction apply(final TPActionMatcher matcher) {
                    return new JsonMatchingAction(matcher);
                }
            });
        }
        
        public void setMatchers(final Collection<JsonMatchingAction> matchers) {
            this.matchers = matchers;
        }
                
        public TPFilter toFilter() {
            // Rebuilds the filter with the stored id, so a filter read back keeps its identity. A
            // missing id gets a fresh random one from the TPFilter constructor.
            return new TPFilter(this.id, this.name, this.desc, MappedIterator.create(this.matchers, new Func1NE<JsonMatchingAction, TPActionMatcher>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public TPActionMatcher apply(final JsonMatchingAction jsonMatcher) {
                    return jsonMatcher.toMatchingAction();
                }
            }));
        }
    }
    
    @Override
    public void serialize(final TPFilters cfg, final OutputStream out)
            throws IOException {
        final JsonGenerator gen = createGenerator(out);
        try {
            // TPFilters iterates its filters in insertion order, so the JSON array keeps that
            // order.
            gen.writeObject(MappedIterator.create(cfg, new Func1NE<TPFilter, JsonFilter>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                public JsonFilter apply(final TPFilter filter) {
                    return new JsonFilter(filter);
                }
            }));
            // Closing flushes what the generator buffered; a failure there is a failed write.
            gen.close();
        } finally {
            // Releases the generator when writeObject throws before the close above is reached.
            IOUtils.closeQuietly(gen);
        }
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public TPFilters deserialize(final InputStream in) throws IOException {
        final JsonParser parser = createParser(in);
        final TypeReference<List<JsonFilter>> typeRef = new TypeReference<List<JsonFilter>>() {
        };
        final List<JsonFilter> list;
        try {
            list = parser.readValueAs(typeRef);
        } finally {
            // The parser is released whether or not reading succeeds. Conversion to filters
            // happens afterwards, from the in-memory list.
            IOUtils.closeQuietly(parser);
        }
        // Each JsonFilter becomes a TPFilter. With duplicate ids, the later filter replaces the
        // earlier one, as in the TPFilters constructor.
        return new TPFilters(MappedIterator.create(list, new Func1NE<JsonFilter, TPFilter>() {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public TPFilter apply(final JsonFilter jsonFilter) {
                return jsonFilter.toFilter();
            }
        }));
    }
}

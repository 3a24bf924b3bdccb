/*
 * Converts in both directions between a filter's TPActionMatcher and a flat JSON policy record of
 * string fields. On the way out, createPolicyEntries folds each child matcher into the record's
 * fields. When no threat type is set, it then expands the record into one copy per threat type in
 * the metadata. On the way in, toTPMatchigAction rebuilds a TPActionMatcher from the strings,
 * mapping country and threat-type names to metadata ids. Any value it cannot accept raises a
 * CompletionException marked INVALID. The MetaData argument supplies the mapping between names and
 * ids in both directions.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JsonPolicyEntry {
    
    /**
     * A null or empty value adds no threat-type test when converting back. On output it triggers
     * expansion into one record per known type.
     */
    @JsonProperty(required = true, value = "threatType")
    public String threatType;
    
    /**
     * The defaults [0] and "greaterThan" convert back to a score test of greater than 0.
     */
    @JsonProperty(required = true, value = "reputationScore")
    public List<Integer> reputationScore = Arrays.asList(0);
    
    @JsonProperty(required = true, value = "comparator")
    public String comparator = "greaterThan";
    
    /**
     * "any" means no country restriction, because stringToGeo returns null for it and no geo test
     * is added.
     */
    @JsonProperty(required = true, value = "country")
    public List<String> country = Arrays.asList("any");
    
    /**
     * The default "dns" converts back to the FQDN entry type.
     */
    @JsonProperty(required = true, value = "matchType")
    public String matchType = "dns";
    
    @JsonProperty(required = true, value = "active")
    public boolean active;
    
    /**
     * An empty or null action becomes NOTIFY when converting back.
     */
    @JsonProperty(required = true, value = "action")
    public String action;
    
    @JsonProperty(required = true, value = "priority")
    public int priority;
 
    
    JsonPolicyEntry() {
    }
    
    /**
     * When the matcher named a known threat type, the result is that single record. Otherwise
     * there is one record per metadata threat type, with consecutive priorities. For example,
     * priority 10 with three types gives priorities 10, 11 and 12. With no types in the metadata,
     * the result is an empty list.
     */
    public static List<JsonPolicyEntry> createPolicyEntries(TPActionMatcher matcher, int priority, MetaData metaData) {
        JsonPolicyEntry entry = new JsonPolicyEntry(matcher, priority, metaData);
        if (entry.threatType != null && !entry.threatType.isEmpty()) {
            return Collections.singletonList(entry);
        }
        int nextPriority = priority;
        List<JsonPolicyEntry> policies = new LinkedList<>();
        for (MetaData.Entry threatType : metaData.typeEntries) {
            policies.add(new JsonPolicyEntry(entry, nextPriority, threatType.value));
            ++nextPriority;
        }
        return policies;
    }
    
    /**
     * Fields keep their defaults unless a child matcher of the matching kind sets them. A later
     * matcher of the same kind overwrites an earlier one. Child matchers of any other kind are
     * ignored.
     */
    JsonPolicyEntry(TPActionMatcher matcher, int priority, MetaData metaData) {
        this.priority = priority;
        this.action = matcher.action.getAction();
        this.active = matcher.active;
        for (TPMatcher m : matcher.matchers()) {
            setMatcher(m, metaData);
        }
    }
    
    
    /**
     * Copies every field except priority and threat type, which are given. The score and country
     * lists are shared with the source record, not copied.
     */
    private JsonPolicyEntry(JsonPolicyEntry other, int priority, String threatType) {
        this.reputationScore = other.reputationScore;
        this.comparator = other.comparator;
        this.country = other.country;
        this.matchType = other.matchType;
        this.active = other.active;
        this.action = other.action;
        this.priority = priority;
        this.threatType = threatType;
    }

    private void setMatcher(TPMatcher m, MetaData metaData) {
        if (m instanceof ThreatTypeMatcher) {
            setThreatTypeMatcher((ThreatTypeMatcher)m, metaData);
        } else if (m instanceof EntryTypeMatcher) {
            setEntryTypeMatcher((EntryTypeMatcher)m);
        } else if (m instanceof GeoMatcher) {
            setGeoMatcher((GeoMatcher)m, metaData);
        } else if (m instanceof ScoreMatcher) {
            setScoreMatcher((ScoreMatcher)m);
        } else if (m instanceof ScoreBetweenMatcher) {
            ScoreBetweenMatcher between = (ScoreBetweenMatcher)m;
            comparator = "between";
            reputationScore = Arrays.asList(between.value1, between.value2);
        }
    }

    /**
     * Only the first listed type is used, because of the break after the switch. For example,
     * [IPv4, FQDN] gives "ipv4". An empty list keeps the "dns" default.
     */
    private void setEntryTypeMatcher(EntryTypeMatcher m) {
        for (TPEntryType v : m.values()) {
            switch (v) {
                case FQDN:
                    matchType = "dns";
                    break;
                case IPv4:
                    matchType = "ipv4";
                    break;
                case IPv6:
                    matchType = "ipv6";
                    break;
            }
            break;
        }
    }

    /**
     * A relation not covered by the switch leaves the previous comparator in place. The score list
     * is still replaced with the single value m.value.
     */
    private void setScoreMatcher(ScoreMatcher m) {
        switch (m.cond) {
            case EQ:
                comparator = "equals";
                break;
            case GT:
                comparator = "greaterThan";
                break;
            case LT:
                comparator = "lessThan";
                break;
            case GTEQ:
                comparator = "greaterThanEqualTo";
                break;
            case LTEQ:
                comparator = "lessThanEqualTo";
                break;
        }
        if (comparator != null) {
            reputationScore = Arrays.asList(m.value);
        }
    }

    /**
     * Replaces the "any" default with country names. Ids not found in the metadata are dropped, so
     * if every id is unknown the list is empty and converts back to no geo test.
     */
    private void setGeoMatcher(GeoMatcher m, MetaData metaData) {
        country = new ArrayList<>();
        for (int v : m.values()) {
            String name = metaData.geoEntries.getValue(v);
            if (name != null) {
                country.add(name);
            }
        }
    }

    /**
     * Only the first id is examined. If that id is unknown, threatType stays null, and
     * createPolicyEntries then expands the record over all threat types.
     */
    private void setThreatTypeMatcher(ThreatTypeMatcher m, MetaData metaData) {
        for (int v : m.values()) {
            String name = metaData.typeEntries.getValue(v);
            if (name != null) {
                threatType = name;
            }
            break;
        }
    }

    /**
     * Builds the matcher in this order: action and active flag, entry type, geo, threat type, then
     * score. A missing action is written back into the field as NOTIFY.
     */
    public TPActionMatcher toTPMatchigAction(MetaData metaData) {
        TPActionMatcher.Builder builder = TPActionMatcher.builder();
        if (action == null || action.isEmpty()) {
            action = Entry.Action.NOTIFY.getAction();
        }
        builder.withAction(stringToAction(action)).withActive(active);
        if (matchType != null && !matchType.isEmpty()) {
            builder.withEntryType(stringToEntryType(matchType));
        }
        if (country != null && !country.isEmpty()) {
            builder.withGeo(stringToGeo(country, metaData));
        }
        if (threatType != null && !threatType.isEmpty()) {
            builder.withThreatType(new int[]{stringToThreatType(threatType, metaData)});
        }
        if (comparator != null && !comparator.isEmpty()) {
            builder.withMatcher(toScoreMatcher(comparator, reputationScore));
        }
        return builder.build();
    }

    /**
     * Every score must first lie within 0..100. "between" then needs exactly two scores with the
     * first below the second. For example, [20, 60] matches scores strictly between them. Every
     * other comparator needs exactly one score. "greaterThan 100" and "lessThan 0" are rejected
     * because no score in 0..100 could satisfy them. An unknown comparator name fails in
     * stringToTestCond.
     */
    private TPMatcher toScoreMatcher(String comparator, List<Integer> reputationScore) {
        // validate reputationScore param
        for (Integer repScore : reputationScore) { 
            if(repScore < 0 || repScore > 100) {
                String errMsg = "Invalid reputationScore : Value must be between 0 and 100";
                throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
            }
        }
        if (comparator.equalsIgnoreCase("between")) {
            if (reputationScore.size() != 2) {
                String errMsg = "Invalid " + " reputationScore : Expected two score values for "
                                + "'between' comparator, but got " + reputationScore.size();
                throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
            } else if (reputationScore.get(0) >= reputationScore.get(1)) {
                String errMsg = "Invalid reputationScore : Second score must be greater than the first";
                throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
            } else {
                return new ScoreBetweenMatcher(reputationScore.get(0), reputationScore.get(1));
            }
        }
        if (reputationScore.size() != 1) {
            String errMsg = "Invalid reputationScore : Expected one score value for '"
                            + comparator + "' comparator, but got " + reputationScore.size();
            throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
        } else if((comparator.equalsIgnoreCase("greaterThan") && reputationScore.get(0) == 100) 
                        || (comparator.equalsIgnoreCase("lessThan") && reputationScore.get(0) == 0)) {
            String errMsg = "Invalid reputationScore" + reputationScore.get(0) + " : for comparator " + comparator;
            throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
        }
        else {
            return new ScoreMatcher(stringToTestCond(comparator), reputationScore.get(0));
        }
    }
    
    /**
     * Maps each name to its metadata id, rejecting unknown names. "any" anywhere in the list
     * returns null at once, discarding ids already found. A name before it that is unknown still
     * throws first. An empty list also returns null, meaning no geo test.
     */
    private List<Integer> stringToGeo(List<String> countries, MetaData metaData) {
        List<Integer> list = new ArrayList<>();
        for (String cont : countries) {
            if (cont.equalsIgnoreCase("any")) {
                return null;
            }
            Integer id = metaData.geoEntries.getId(cont);
            if (id == null) {
                String errMsg = "Invalid value " + cont + " for " + "countries";
                throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
            }
            list.add(id);
        }
        return list.isEmpty() ? null : list;
    }

    private ScoreMatcher.Relation stringToTestCond(String comparator) {
        ScoreMatcher.Relation res;
        if (comparator.equalsIgnoreCase("greaterThan")) {
            res = ScoreMatcher.Relation.GT;
        } else if (comparator.equalsIgnoreCase("lessThan")) {
            res = ScoreMatcher.Relation.LT;
        } else if (comparator.equalsIgnoreCase("equals")) {
            res = ScoreMatcher.Relation.EQ;
        } else if (comparator.equalsIgnoreCase("greaterThanEqualTo")) {
            res = ScoreMatcher.Relation.GTEQ;
        } else if (comparator.equalsIgnoreCase("lessThanEqualTo")) {
            res = ScoreMatcher.Relation.LTEQ;
        } else {
            String errMsg = "Invalid comparator : " + comparator;
            throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
        }
        return res;
    }

    /**
     * Rejects a threat-type name with no id in the metadata.
     */
    private int stringToThreatType(String threatType, MetaData metaData) {
        Integer res = metaData.typeEntries.getId(threatType);
        if (res == null) {
            String errMsg = "Invalid threatType : " + threatType;
            throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
        }
        return res;
    }

    /**
     * Accepts the same three names that setEntryTypeMatcher writes, ignoring case.
     */
    private TPEntryType stringToEntryType(String matchType) {
        TPEntryType res;
        if (matchType.equalsIgnoreCase("dns")) {
            res = TPEntryType.FQDN;
        } else if (matchType.equalsIgnoreCase("ipv4")) {
            res = TPEntryType.IPv4;
        } else if (matchType.equalsIgnoreCase("ipv6")) {
            res = TPEntryType.IPv6;
        } else {
            String errMsg = "Invalid matchType : " + matchType;
            throw new CompletionException(CompletionException.FailureReason.INVALID, errMsg);
        }
       
        return res;
    }

    private Entry.Action stringToAction(String action) {
        return Entry.Action.fromValue(action);
    }
}

/*
 * Converts threat filters (TPFilter) to and from JSON objects under the
 * "threatdvfilter"/"threatdvfilters" roots, using metadata fetched from the TippingPoint service
 * on every call. encode walks the filter's matchers in order, expands each into one or more policy
 * entries tagged with the matcher's position as priority, and emits them as an entries array.
 * decode checks the required fields and the name format, parses each entry, sorts the entries by
 * priority and turns each one back into a matcher. Both directions throw
 * ServiceNotAvailableException when the service has no metadata, so neither can run before
 * metadata is loaded.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.ServiceNotAvailableException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.json.codec.BaseCodec;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TpFilterCodec extends BaseCodec<TPFilter> {

    private static final String ROOT = "threatdvfilter";
    private static final String ROOTS = "threatdvfilters";

    /**
     * Read on each encode and decode call; the codec keeps no MetaData of its own.
     */
    TippingPointService tpSvc;

    public TpFilterCodec(TippingPointService tpSvc) {
        super(ROOT, ROOTS);
        this.tpSvc = tpSvc;
    }

    @Override
    public ObjectNode encode(TPFilter t) {
        MetaData metaData = tpSvc.getMetaData();
        if (metaData == null)
            throw new ServiceNotAvailableException("TippingPoint service not available");

        ObjectNode on = objectNode();
        on.put(ID, t.getId());
        on.put(NAME, t.getName());
        on.put(DESCRIPTION, t.getDesc());

        // Priority is the matcher's zero-based position in the filter, and every entry produced
        // from one matcher shares it. For example, if the second matcher expands to two entries,
        // both get priority 1.
        int priority = 0;
        List<JsonPolicyEntry> entries = new ArrayList<>();
        for (TPActionMatcher matcher : t) {
            List<JsonPolicyEntry> policies = JsonPolicyEntry.createPolicyEntries(matcher, priority, metaData);
            entries.addAll(policies);
            priority++;
        }

        ArrayNode entNode = arrayNode();
        for (JsonPolicyEntry ent : entries) {
            try {
                // Each entry is written to a string and read back to get a JsonNode that can be
                // added to the array node.
                String entString = mapper.writeValueAsString(ent);
                entNode.add(mapper.readTree(entString));
            } catch (JsonProcessingException e) {
            } catch (IOException e) {
            }
        }
        on.put(ENTRIES, entNode);
        return on;
    }

    @Override
    public TPFilter decode(ObjectNode on) {
        MetaData metaData = tpSvc.getMetaData();
        if (metaData == null)
            throw new ServiceNotAvailableException("TippingPoint service not available");

        checkMandatoryFields(on, NAME, ENTRIES);
        // id is optional. A missing one becomes "" here and is turned into null when the filter is
        // built at the end.
        String id = isMissingContent(on, ID) ? "" : on.get(ID).asText();
        String name = on.get(NAME).asText();
        // Accepts 3 to 64 letters, digits or hyphens. For example, "web-01" passes, while "ab"
        // (too short) and "my filter" (contains a space) are rejected with INVALID.
        if (!validateName(name)) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, "Invalid Name format");
        }
        String desc = isMissingContent(on, DESCRIPTION) ? "" : on.get(DESCRIPTION).asText();
        Iterator<JsonNode> entries = on.get(ENTRIES).elements();
        List<JsonPolicyEntry> entryLst = new ArrayList<>();
        JsonPolicyEntry tpEnt = null;

        while (entries.hasNext()) {
            JsonNode inNode = entries.next();
            // Every entry must carry these seven fields before Jackson maps it onto
            // JsonPolicyEntry. A parse error is reported as an INVALID completion that carries the
            // parser's message.
            checkMandatoryFields(inNode, THREAT_TYPE, COMPARATOR, REPUTATION_SCORE, COUNTRY, MATCH_TYPE, PRIORITY, ACTIVE);
            String entryStr = inNode.toString();
            try {
                tpEnt = mapper.readValue(entryStr, JsonPolicyEntry.class);
            } catch (IOException e) {
                throw new CompletionException(CompletionException.FailureReason.INVALID, "Invalid entry: " + e.getMessage());
            }
            entryLst.add(tpEnt);
        }

        List<TPActionMatcher> list = new ArrayList<>(entryLst.size());
        // Ascending priority restores the matcher order encode produced. Collections.sort is
        // stable, so entries with the same priority keep their input order. Each entry then
        // becomes its own matcher.
        Collections.sort(entryLst, priorityComparator);
        for (JsonPolicyEntry entry : entryLst) {
            list.add(entry.toTPMatchigAction(metaData));
        }
        return new TPFilter(id != null && !id.isEmpty() ? id : null, name, desc, list);
    }

    private boolean validateName(String threatDvName) {
        String pattern = "[a-zA-Z0-9\\-]{3,64}";
        return threatDvName.matches(pattern);
    }

    /**
     * Orders entries by ascending priority value.
     */
    private static final Comparator<JsonPolicyEntry> priorityComparator = new Comparator<JsonPolicyEntry>() {

        @Override
        public int compare(JsonPolicyEntry o1, JsonPolicyEntry o2) {
            return o1.priority - o2.priority;
        }
    };

    /**
     * Comparator, country and match-type values followed by JSON field names; the field names are
     * the keys encode writes and checkMandatoryFields requires in decode.
     */
    public static final String CMP_BETWEEN = "between";
    public static final String CMP_LESS_THAN = "lessThan";
    public static final String CMP_LESS_THAN_EQUAL_TO = "lessThanEqualTo";
    public static final String CMP_GREATER_THAN = "greaterThan";
    public static final String CMP_GREATER_THAN_EQUAL_TO = "greaterThanEqualTo";
    public static final String CMP_EQUALS = "equals";
    public static final String COUNTRY_ANY = "any";
    public static final String TYPE_DNS = "dns";
    public static final String TYPE_IPV4 = "ipv4";
    public static final String TYPE_IPV6 = "ipv6";

    public static final String THREATDVFILTERS = "threatdvfilters";
    public static final String THREAT_TYPES = "threatTypes";
    public static final String COUNTRIES = "countries";
    public static final String TYPE = "type";
    public static final String GROUP = "group";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    public static final String ID = "id";
    public static final String ENTRIES = "entries";
    public static final String ACTIVE = "active";
    public static final String PRIORITY = "priority";
    public static final String ACTION = "action";
    public static final String THREAT_TYPE = "threatType";
    public static final String REPUTATION_SCORE = "reputationScore";
    public static final String COMPARATOR = "comparator";
    public static final String COUNTRY = "country";
    public static final String MATCH_TYPE = "matchType";
    public static final String EXPIRATION = "expiration";

    public static final String THRESHOLD_TYPE = "thresholdType";
    public static final String THRESHOLD_VALUE = "thresholdValue";

}

package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;

/**
 * Converts objects of type T to and from JSON objects. The element is named root, a list of
 * them roots.
 */
public abstract class BaseCodec<T> {

    /**
     * The mapper shared by all codecs and JSON serializers: public fields, getters and setters are
     * properties, is-getters are not; unknown properties are ignored when reading. Non-public
     * no-argument constructors and final fields are used when reading.
     */
    public static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    protected final String root;
    protected final String roots;

    protected BaseCodec(String root, String roots) {
        this.root = root;
        this.roots = roots;
    }

    public abstract ObjectNode encode(T t);

    public abstract T decode(ObjectNode node);

    protected ObjectNode objectNode() {
        return mapper.createObjectNode();
    }

    protected ArrayNode arrayNode() {
        return mapper.createArrayNode();
    }

    /**
     * Throws CompletionException INVALID naming the first field that is absent or null.
     */
    protected void checkMandatoryFields(JsonNode node, String... fields) {
        for (String field : fields) {
            JsonNode value = node.get(field);
            if (value == null || value.isNull())
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "Missing mandatory field: " + field);
        }
    }

    /**
     * True when the field is absent, null or empty text.
     */
    protected boolean isMissingContent(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() || (value.isTextual() && value.textValue().isEmpty());
    }
}

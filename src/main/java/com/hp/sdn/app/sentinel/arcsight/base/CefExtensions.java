package com.hp.sdn.app.sentinel.arcsight.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extension part of a CEF record: key=value pairs in the order they were added.
 */
public final class CefExtensions {
    private final Map<String, String> values;

    private CefExtensions(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
    }

    public static final class Builder {
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        /**
         * A null value is left out; adding a key again replaces its value.
         */
        public Builder add(String key, String value) {
            if (value != null)
                values.put(key, value);
            return this;
        }

        public Builder add(String key, int value) {
            return add(key, Integer.toString(value));
        }

        public Builder add(String key, long value) {
            return add(key, Long.toString(value));
        }

        public CefExtensions build() {
            return new CefExtensions(values);
        }
    }

    /**
     * The extensions as CEF text, "k1=v1 k2=v2", with backslash, '=', newline and carriage
     * return escaped in the values.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(e.getKey()).append('=');
            escape(e.getValue(), sb);
        }
        return sb.toString();
    }

    private static void escape(String value, StringBuilder sb) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '=':
                    sb.append("\\=");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}

/*
 * Builds reputation data and dictionary XML as plain strings and writes them gzip-compressed into
 * a given folder. fqdn and ip format single entries, group wraps entries under one action, and
 * data or meta add the root element before gzip writes the file.
 */
package com.hp.sdn.app.sentinel.tp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Writes gzip reputation data and metadata XML files for tests. Entries have source 1; metadata
 * values get ids 1, 2, ... in the order given.
 */
public final class TestData {

    /**
     * The same creation and update elements are appended to every entry, so all generated entries
     * carry identical timestamps.
     */
    private static final String DATES =
            "<creationDate>2024-01-10T08:00:00Z</creationDate><updateDate>2024-02-01T08:00:00Z</updateDate>";

    private TestData() {
    }

    public static String fqdn(String name, boolean host, int type, int geo, int score) {
        // The host flag becomes isHost 1 or 0. Values are inserted without XML escaping, so they
        // must not contain markup characters.
        return "<fqdn_entry type=\"" + type + "\" source=\"1\" geo=\"" + geo + "\"><dName>" + name
                + "</dName><isHost>" + (host ? 1 : 0) + "</isHost><score>" + score + "</score>" + DATES
                + "</fqdn_entry>";
    }

    /** An ipv4_entry or ipv6_entry, chosen by whether the cidr holds a colon. */
    public static String ip(String cidr, int type, int geo, int score) {
        String tag = cidr.contains(":") ? "ipv6_entry" : "ipv4_entry";
        return "<" + tag + " type=\"" + type + "\" source=\"1\" geo=\"" + geo + "\"><cidr>" + cidr
                + "</cidr><score>" + score + "</score>" + DATES + "</" + tag + ">";
    }

    /** A group: kind is fqdn, ipv4 or ipv6; action is add, update or remove. */
    public static String group(String kind, String action, String... entries) {
        // Entries are joined with nothing between them, inside one element named after the kind.
        StringBuilder sb = new StringBuilder("<" + kind + " action=\"" + action + "\">");
        for (String entry : entries) {
            sb.append(entry);
        }
        return sb.append("</").append(kind).append('>').toString();
    }

    public static File data(File dir, String fileName, String... groups) throws IOException {
        StringBuilder sb = new StringBuilder("<reputationData>");
        for (String group : groups) {
            sb.append(group);
        }
        return gzip(dir, fileName, sb.append("</reputationData>").toString());
    }

    public static File meta(File dir, String fileName, String[] geo, String[] types, String[] sources)
            throws IOException {
        return gzip(dir, fileName, "<dictionary>" + list("geo", geo) + list("type", types)
                + list("source", sources) + "</dictionary>");
    }

    private static String list(String name, String[] values) {
        StringBuilder sb = new StringBuilder("<LIST name=\"" + name + "\"><description>" + name + "</description>");
        for (int i = 0; i < values.length; i++) {
            // Ids start at 1, so values[0] gets id 1 and a two-value array gives ids 1 and 2.
            sb.append("<value id=\"").append(i + 1).append("\">").append(values[i]).append("</value>");
        }
        return sb.append("</LIST>").toString();
    }

    public static File gzip(File dir, String fileName, String xml) throws IOException {
        // Any existing file with that name is overwritten.
        File file = new File(dir, fileName);
        // Closing the GZIP stream in finally writes the gzip trailer; a stream left unclosed would
        // leave a truncated file.
        OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
        try {
            // Writes UTF-8 bytes whatever the platform's default charset is.
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        return file;
    }
}

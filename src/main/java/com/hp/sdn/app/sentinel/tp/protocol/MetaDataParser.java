/*
 * Reads a gzip-compressed XML metadata file into MetaData. The stream is decompressed,
 * unmarshalled into a Dictionary, and the lists named "geo", "type" and "source" are picked out. A
 * list that is missing is logged and becomes an empty Entries. Null input returns null instead of
 * throwing.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.tp.protocol.xmldto.Dictionary;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.LIST;
import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetaDataParser {

    private static final Logger logger = LoggerFactory.getLogger(MetaDataParser.class);

    private MetaDataParser() {
    }

    public static MetaData parse(TPData tpData) throws IOException, JAXBException {
        // Covers both an absent TPData and one that carries no metadata file.
        if (tpData == null || tpData.metaDataFile == null) {
            return null;
        }
        return parse(tpData.metaVersion, tpData.metaDataFile);
    }

    public static MetaData parse(String version, File file) throws IOException, JAXBException {
        if (file == null) {
            return null;
        }
        InputStream in = null;
        try {
            // The file stream is held on its own first, so it is closed even when the gzip header
            // cannot be read.
            in = new FileInputStream(file);
            in = new GZIPInputStream(new BufferedInputStream(in));
            Dictionary dict = TPXMLContext.fromXML(in, Dictionary.class);
            return createMetaData(version, dict);
        } finally {
            // Runs on success and on every failure path; by then in is the outermost stream, and
            // closing it closes the streams it wraps.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Each lookup is independent, so one missing list does not stop the other two from loading.
     */
    private static MetaData createMetaData(String version, Dictionary dict) {
        LIST geo = getList(dict, "geo");
        if (geo == null) {
            logger.warn("No 'geo' list");
        }
        LIST type = getList(dict, "type");
        if (type == null) {
            logger.warn("No 'type' list");
        }
        LIST source = getList(dict, "source");
        if (source == null) {
            logger.warn("No 'source' list");
        }
        return new MetaData(version, geo, type, source);
    }

    /**
     * Exact, case-sensitive match on the list name; the first list with that name wins.
     */
    private static LIST getList(Dictionary dict, String name) {
        for (LIST list : dict.getLIST()) {
            if (list.getName().equals(name)) {
                return list;
            }
        }
        return null;
    }

}

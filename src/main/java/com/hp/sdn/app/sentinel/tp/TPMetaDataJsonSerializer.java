/*
 * Converts MetaData to and from JSON through MetaDataJsonRepr, which holds a version and three
 * EntriesJsonRepr groups: geo, source and type. Each group carries a description and its values.
 * When writing, the values are exposed as an Iterable backed by the MetaData.Entries; setValues
 * accepts them as a Collection. toMetaData passes the groups to the MetaData constructor in geo,
 * type, source order.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public final class TPMetaDataJsonSerializer extends JsonHelper implements Serializer<MetaData> {

    static final class EntriesJsonRepr {
        public String description;
        public Iterable<MetaData.Entry> values;

        EntriesJsonRepr(final MetaData.Entries entries) {
            this.description = entries.description;

            // The anonymous Iterable reads from the MetaData entries each time it is iterated, so
            // nothing is copied when the holder is built.
            this.values = new Iterable<MetaData.Entry>() {
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SIC_INNER_SHOULD_BE_STATIC_ANON")
                public Iterator<MetaData.Entry> iterator() {
                    return entries.iterator();
                }
            };
        }

        /**
         * Empty group used for reading; description and values start null.
         */
        EntriesJsonRepr() {
            description = null;
            values = null;
        }

        public void setValues(Collection<MetaData.Entry> values) {
            this.values = values;
        }
    }

    static final class MetaDataJsonRepr {
        public final String version;

        public final EntriesJsonRepr geo;
        public final EntriesJsonRepr source;
        public final EntriesJsonRepr type;

        MetaDataJsonRepr() {
            version = null;

            // Each group starts as a non-null holder rather than null.
            geo = new EntriesJsonRepr();
            source = new EntriesJsonRepr();
            type = new EntriesJsonRepr();
        }

        MetaDataJsonRepr(MetaData metaData) {
            version = metaData.version;
            geo = new EntriesJsonRepr(metaData.geoEntries);
            source = new EntriesJsonRepr(metaData.sourceEntries);
            type = new EntriesJsonRepr(metaData.typeEntries);
        }

        MetaData toMetaData() {
            // The MetaData constructor takes the type group before the source group, the reverse
            // of the field order here.
            return new MetaData(version, geo.description, geo.values, type.description, type.values, source.description, source.values);
        }
    }

    @Override
    public void serialize(MetaData metaData, OutputStream out) throws IOException {
        toJson(new MetaDataJsonRepr(metaData), out);
    }

    @Override
    public MetaData deserialize(InputStream in) throws IOException {
        MetaDataJsonRepr json = fromJson(in, MetaDataJsonRepr.class);
        return json != null ? json.toMetaData() : null;
    }
}

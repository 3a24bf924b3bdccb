/*
 * Converts a TPEntriesDB to and from JSON through DBJsonRepr, whose public fields mirror the
 * database's version and three entry lists. Reading builds a new database from the lists in the
 * holder, and with it a fresh domain finder. A null parse result gives a null database.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class TPEntriesDBJsonSerializer extends JsonHelper implements Serializer<TPEntriesDB> {
    static final class DBJsonRepr {

        public final String version;
        public List<TPEntry.IPv4> ipv4;
        public List<TPEntry.IPv6> ipv6;
        public List<TPEntry.FQDN> fqdn;

        /**
         * No-argument form used for reading; every field starts null.
         */
        DBJsonRepr() {
            version = null;
            ipv4 = null;
            ipv6 = null;
            fqdn = null;
        }

        /**
         * Refers to the database's own lists rather than copies of them.
         */
        DBJsonRepr(TPEntriesDB db) {
            version = db.version;
            fqdn = db.fqdn();
            ipv4 = db.ipv4();
            ipv6 = db.ipv6();
        }

        TPEntriesDB toDB() {
            return new TPEntriesDB(version, fqdn, ipv4, ipv6);
        }
    }

    @Override
    public void serialize(TPEntriesDB db, OutputStream out) throws IOException {
        toJson(new DBJsonRepr(db), out);
    }

    @Override
    public TPEntriesDB deserialize(InputStream in) throws IOException {
        DBJsonRepr json = fromJson(in, DBJsonRepr.class);
        return json != null ? json.toDB() : null;
    }
}

/*
 * Bundles a MetaData record with a TPEntriesDB as one Database value that can be iterated as a
 * single stream of entries across all three entry kinds.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.collections.CompositeIterator;
import com.hp.sdn.app.sentinel.collections.FuncIterable;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBClassHolder {

    public static final class Database implements FuncIterable<TPEntry> {
        /**
         * True only for the placeholder built by the no-argument constructor, so it tells that
         * placeholder apart from a loaded database that simply holds zero entries.
         */
        public final boolean isEmpty;

        public final MetaData metaData;
        public final TPEntriesDB data;

        public Database(MetaData metaData, TPEntriesDB data) {
            this.metaData = metaData;
            this.data = data;
            this.isEmpty = false;
        }

        /**
         * Placeholder with fresh empty parts, so callers can iterate and count it without null
         * checks; the counts are 0 and iteration yields nothing.
         */
        public Database() {
            this.metaData = new MetaData();
            this.data = new TPEntriesDB();
            this.isEmpty = true;
        }

        /**
         * Chains the FQDN, IPv4 and IPv6 lists in that order; each call takes new iterators from
         * the lists, so iterator() can be called again for another full pass.
         */
        public FuncIterator<TPEntry> entries() {
            List<Iterator<? extends TPEntry>> iters = new ArrayList<Iterator<? extends TPEntry>>(3);

            iters.add(data.fqdn().iterator());
            iters.add(data.ipv4().iterator());
            iters.add(data.ipv6().iterator());

            return CompositeIterator.create(iters);
        }

        @Override
        public FuncIterator<TPEntry> iterator() {
            return entries();
        }

        public long getEntriesCount() {
            return data.getCount();
        }

        public long getFQDNEntriesCount() {
            return data.getFQDNCount();
        }
    }
}

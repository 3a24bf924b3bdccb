/*
 * Keeps the TippingPoint database, a pair of metadata and entries, in memory behind an atomic
 * reference, and persists each half through its own config store. activate must run first because
 * it obtains both stores from the application context. load reads both stores together and
 * installs the result only when both halves were found. update applies a downloaded TPData
 * package: each half is replaced only when the package carries a new version, new halves are saved
 * synchronously, and the package directory is deleted whether or not the update succeeds. clear
 * drops the reference, so getDatabase returns null until a later load or update sets one.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.DBClassHolder.Database;
import com.hp.sdn.app.sentinel.tp.TPEntriesDB;
import com.hp.sdn.app.sentinel.tp.TPEntriesDBJsonSerializer;
import com.hp.sdn.app.sentinel.tp.TPMetaDataJsonSerializer;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.protocol.DataParser;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.MetaDataParser;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;
import com.hp.sdn.app.sentinel.utils.FileUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class TPDBServiceManager implements TPDBService {
    private static final Logger logger = LoggerFactory.getLogger(TPDBServiceManager.class.getName());

    private AsyncConfigStore<TPEntriesDB> dbStore;
    private AsyncConfigStore<MetaData> metaDataStore;

    /**
     * Starts with a default Database so readers get a non-null value before the first load; clear
     * sets it to null.
     */
    private final AtomicReference<Database> dbRef = new AtomicReference<Database>(new Database());
    
    @Reference(name = "ApplicationContext", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile ApplicationContext appContext;
    
    TPMetaDataJsonSerializer tpMetaDataJsonSerializer = new TPMetaDataJsonSerializer();
    TPEntriesDBJsonSerializer tpEntriesDBJsonSerializer = new TPEntriesDBJsonSerializer();
    
    public void bindApplicationContext(ApplicationContext svc) {
    	appContext = svc;
    }
    
    protected void unbindApplicationContext(ApplicationContext svc) {
    	appContext = null;
    }
    
    @Activate
    protected void activate() throws Exception {
    	// The stores are created only here, so load and update must not be called before
    	// activation.
    	metaDataStore = appContext.getStore(tpMetaDataJsonSerializer, META_DATA_FILE_NAME);
    	dbStore = appContext.getStore(tpEntriesDBJsonSerializer, DATA_FILE_NAME);
        logger.info("TPDBService activated");
    }
    
    @Override
    public Future<Database> load() {
        logger.info("Loading TP database...");

        // zip waits for both stores. If either half is missing, the current database stays in
        // place and is returned, so a partial save never replaces the in-memory copy.
        return Futures.zip(metaDataStore.load(), dbStore.load()).map(
                new Func1<UniformPair<MetaData,TPEntriesDB>, Database>() {

            @Override
            public Database apply(UniformPair<MetaData, TPEntriesDB> pair) {
            MetaData metaData = pair.getFirst();
            TPEntriesDB data = pair.getSecond();
            if (metaData == null || data == null) {
                logger.info("No saved TippingPoint meta data and/or entries data: {}, {}", metaData, data);
            } else {
                Database newdb = new Database(metaData, data);
                dbRef.set(newdb);
            }
            return dbRef.get();
            }
        }).recover(new Func1<Exception, Database>() {
            	
                // A failed load returns a new Database but does not store it in dbRef, so
                // getDatabase keeps returning the previous value.
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                @Override
                public Database apply(Exception e) throws Exception {
                logger.warn("Error loading saved TippingPoint database", e);
                return new Database();
                }
            });
    }

    @Override
    public boolean isAvailable() {
        Database db = dbRef.get();
        return db != null && !db.isEmpty;
    }

    @Override
    public Database getDatabase() {
        return dbRef.get();
    }

    @Override
    public Future<Database> update(TPData data) {

        Database db = dbRef.get();

        // After clear the reference is null, and updating starts from a default Database.
        if (db == null)
            db = new Database();

        Future<Database> res;

        try {

            MetaData newMetaData = updateMetaData(db.metaData, data, metaDataStore);

            TPEntriesDB newData = updateData(db.data, data, dbStore);

            Database resDB;

            // Reference comparison works because each helper returns its input object unchanged
            // when the package holds nothing newer. Only a real change builds and installs a new
            // Database.
            if (db.data == newData && db.metaData == newMetaData) {
                resDB = db;
            } else {
                resDB = new Database(newMetaData, newData);
                dbRef.set(resDB);
            }

            res = Futures.success(resDB);
        } catch (Exception e) {
            logger.warn("Error updating TP database", e);
            // Parse and I/O exceptions become a failed future instead of propagating, and the
            // finally block still deletes the package directory.
            res = Futures.failure(e);
            return res;
        } finally {
            FileUtils.deleteRecursivly(data.baseDir.toFile());
        }

        return res;
    }

    private static TPEntriesDB updateData(TPEntriesDB inData, TPData protocolData,
                                          AsyncConfigStore<TPEntriesDB> store)
            throws XMLStreamException, IOException {

        // A package without a data version leaves the entries untouched, as does one whose version
        // matches the stored one.
        if (protocolData.version == null || protocolData.version.isEmpty())
            return inData;

        if (protocolData.version.equals(inData.version))
            return inData;

        // A full package rebuilds from a new TPEntriesDB, while a partial one applies the parsed
        // changes on top of the current entries.
        TPEntriesDB data = protocolData.fullData ? new TPEntriesDB() : inData;

        logger.info("Received {} TippingPoint data update, version={}",
                protocolData.fullData ? "full" : "partial", protocolData.version);

        TPEntriesDB newData = data.updated(protocolData.version, DataParser.parse(protocolData));
        try {
			// A save failure is only logged. The new entries are still returned and installed, so
			// memory can be ahead of what is stored.
			store.saveSync(newData);
		} catch (Exception e) {
			logger.error("Unable to save TippingPoint Data", e);
		}
        return newData;
    }

    private static MetaData updateMetaData(MetaData metaData, TPData protocolData,
                                           AsyncConfigStore<MetaData> store)
            throws XMLStreamException, IOException, JAXBException {

        // Metadata is replaced only when the package has a metadata file and a non-empty version
        // that differs from the current one.
        if (protocolData.metaDataFile == null || protocolData.metaVersion == null ||
            protocolData.metaVersion.isEmpty())
            return metaData;

        if (protocolData.metaVersion.equals(metaData.version))
            return metaData;

        logger.info("Received TippingPoint meta data update, version={}", protocolData.metaVersion);

        MetaData newMetaData = MetaDataParser.parse(protocolData);
        try {
			store.saveSync(newMetaData);
		} catch (Exception e) {
			logger.error("Unable to save TippingPoint Data", e);
		}
        return newMetaData;
    }

    @Override
    public void clear() {
        // Leaves no database, so isAvailable reports false.
        dbRef.set(null);
    }
    
    public TPMetaDataJsonSerializer getTPMetaDataJsonSerializer() {
        return tpMetaDataJsonSerializer;
    }
    
    public TPEntriesDBJsonSerializer getTPEntriesDBJsonSerializer() {
        return tpEntriesDBJsonSerializer;
    }
}

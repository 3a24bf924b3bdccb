/*
 * Keeps a local TP reputation database current and answers domain lookups against it through the
 * shared filters, as an OSGi declarative-services component. Activation loads the stored database
 * and filters, installs a default filter when none is stored, and, on the team-leader node only,
 * schedules periodic update tasks that are cancelled on demotion and rescheduled on promotion.
 * Each update checks the license, decrypts and validates the key, fetches data from the TP server,
 * hands it to the DB service, then records check times and key status as committed config
 * properties and posts a TippingPointEvent. The started, loading and updating flags, the atomic
 * config reference and the scheduled-task handle are shared between the activation thread,
 * scheduler threads and future callbacks.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.collections.EmptyIterator;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.lic.TPKeyDecryptor;
import com.hp.sdn.app.sentinel.messages.PropertyChangeEvent;
import com.hp.sdn.app.sentinel.messages.TippingPointEvent;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistry;
import com.hp.sdn.app.sentinel.tp.DBClassHolder;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPActionMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.filter.TpFilterCodec;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.sdn.app.sentinel.tp.protocol.TPProtocolError;
import com.hp.util.dcord.Node;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs all of the update operations for Tipping Point Service
 */
@SuppressWarnings("ALL")
@Component
@Service
public class TippingPointServiceManager implements TippingPointService {

    private static final Logger logger = LoggerFactory.getLogger(TippingPointServiceManager.class.getName());

    /**
     * Set once by activate through compareAndSet and cleared by deactivate; scheduleRegularUpdates
     * refuses to schedule while it is false.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while dbManager.load() runs, from activate or reloadFiltersAndDb;
     * scheduleRegularUpdates does nothing while it is set, so the load callback in activate is
     * where leader scheduling first becomes possible.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Single-flight guard for doUpdate: acquired by compareAndSet, and every exit path after that
     * point, including the asynchronous callbacks, sets it back to false.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Standard JVM networking system properties read by the JDK's HTTPS connections;
     * configureProxy sets or clears them globally for the whole process.
     */
    private static final String HTTPS_HOST_SYS_PROP = "https.proxyHost";
    private static final String HTTPS_PORT_SYS_PROP = "https.proxyPort";

    /**
     * Handle of the fixed-rate update task; non-null means updates are scheduled. It is read and
     * written only inside the synchronized scheduleRegularUpdates and cancelScheduledUpdate.
     */
    private ScheduledFuture<?> scheduledUpdate;

    private ScheduledExecutorService scheduler;

    /**
     * Holds the persisted check times and key status; each setProperty here is followed by
     * commit() on that update path.
     */
    private ConfigProperties propertyManager;

    private ExecutorService executor;

    //Used as an atomic instance of the config
    private final AtomicReference<TippingPointConfig> tpCfg = new AtomicReference<>();

    //Config Property handler
    private final PropertyChangeEventHandler pch = new PropertyChangeEventHandler();
    //TP configeration handler
    private final TippingPointEventHandler tph = new TippingPointEventHandler();

    /**
     * Used both as the monitor's id and as the key for removing it in deactivate.
     */
    static final String HEALTH_ID = TippingPointServiceManager.class.getCanonicalName();

    private static int failureCount = 0;

    /**
     * Runs after the referenced services are bound. The config is stored before the started check,
     * so even a repeated activate refreshes it. The database loads asynchronously while the
     * filters load is waited on, then leadership hooks, event handlers, the filter codec and the
     * health monitor are registered.
     */
    @SuppressWarnings("deprecation")
    @Activate
    protected void activate() {
        scheduler = appContext.executionContext();
        propertyManager = appContext.config();
        executor = appContext.executionContext();

        //Initialise the config
        TippingPointConfig tpc = new TippingPointConfig(propertyManager);
        tpCfg.set(tpc);

        if(!started.compareAndSet(false, true)) {
            logger.info("TippingPoint service has already been started");
            return;
        }
        // Set before the load starts so that no scheduling path can start an update against a
        // database that is still loading.
        loading.set(true);
        // Applies the proxy settings before any network activity from the first update.
        configureProxy();

        dbManager.load().onComplete(new Proc1<Result<DBClassHolder.Database>>() {
            @Override
            public void call(Result<DBClassHolder.Database> result) {
                boolean forceUpdate;
                if (result.isFailure()) {
                    logger.warn("Unexpected error", result.failure());
                    // A failed load is treated like an empty database, so the leader schedules an
                    // immediate first update.
                    forceUpdate = true;
                }
                else {
                    DBClassHolder.Database db = result.success();
                    forceUpdate = db.isEmpty;
                }
                if (forceUpdate)
                    logger.info("No TippingPoint data. Forcing update.");
                else
                    logger.info("TippingPoint database has been succesfully loaded");
                loading.set(false);
                // Only the leader schedules; forceUpdate true gives a delay of 0 ms, false derives
                // the delay from the stored last check time.
                if (appContext.isTeamLeader())
                    scheduleRegularUpdates(forceUpdate, false);
            }
        });

        //Load Filters in sequence to implicitly make sure the loading of defaults
        //is not attempted while a different installation of defaults is in progress

        logger.info("Loading Tipping point filters");
        Future<TPFilters> fut = filtersManager.load();
        // Waits up to 10 seconds for the filters to load so that findFilter below sees stored
        // filters; the returned value is not used.
        fut.safeResult(10, TimeUnit.SECONDS);

        //Install default filter if none exists
        TPFilter def = filtersManager.findFilter(TPFiltersService.DEFAULT_FILTER_ID);
        // Stores the default filter only when no filter with the default id exists, so repeated
        // activation does not add duplicates.
        if(def == null) {
            logger.info("Adding default filter in db");
            if(!filtersManager.addFilter(TPFiltersService.defaultFilter))
                logger.warn("Unable to store default tp filter");
        }

        //stay or become leader: both hooks, as the lead can pass back and forth
        appContext.onDemotion(new Proc0() {
            @Override
            public void call() throws Exception {
                logger.info("Node demoted from leader to member - cancelling TP scheduled updates");
                // Demotion only cancels future runs; cancel(false) lets a run already in progress
                // finish.
                cancelScheduledUpdate();
            }
        });
        appContext.onPromotion(new Proc0() {
            @Override
            public void call() throws Exception {
                logger.info("Node promoted from member to leader - scheduling TP updates, forcing full update");
                // Promotion forces a run now and schedules the full-update task, so every periodic
                // run after a promotion fetches with null versions until something reschedules.
                scheduleRegularUpdates(true, true);
            }
        });

        // These handlers react to config changes and to database or filter changes from other
        // nodes; deactivate removes the same instances.
        appContext.addHandler(PropertyChangeEvent.class, pch);
        appContext.addHandler(TippingPointEvent.class, tph);
        // Tell JsonCodecs to load the TPFilterCodec
        jsonCodecRegistry.registerCodec(TPFilter.class, new TpFilterCodec(this));
        // Register Health Monitor
        healthSvc.addHealthMonitor(monitor);
        logger.info("Activated TippingPointService");
    }

    @Deactivate
    protected void deactivate() {
        // Mirrors activate: started is cleared before cancelling so that a racing
        // scheduleRegularUpdates returns early instead of scheduling again.
        healthSvc.removeHealthMonitor(HEALTH_ID);
        appContext.removeHandler(PropertyChangeEvent.class, pch);
        appContext.removeHandler(TippingPointEvent.class, tph);
        started.set(false);
        cancelScheduledUpdate();
        dbManager.clear();
        logger.info("Deactivated TippingPointService");
    }

    private void setTpProtocolNull(){
        tpProtocol = null;
    }

    /**
     * Returns null when the database is not loaded, the filter id is unknown, the name has no
     * entry, or the filter gives no action for it. A null filterID selects
     * TPFiltersServiceManager.defaultFilter instead of a stored lookup.
     */
    @Override
    public TPResolvableActionEntry<TPEntry.FQDN> findByFQDN(String dname, String filterID) {
        if (logger.isDebugEnabled())
            logger.debug("Searching for domain name {} with filter id {}", dname, filterID);
        DBClassHolder.Database db = dbManager.getDatabase();
        if(db == null){
            logger.warn("TippingPoint database is not available yet.");
            return null;
        }

        TPFilter filter = filterID == null? TPFiltersServiceManager.defaultFilter : filtersManager.findFilter(filterID);
        if (filter == null) {
            logger.warn("Filter with ID {} does not exists", filterID);
            return null;
        }
        TPEntry.FQDN entry = db.data.findFQDN(dname);
        if(entry == null)
            return null;
        Entry.Action action = filter.apply(entry);
        // A match carries the entry, the filter's action and the metaData of the same database
        // snapshot.
        return action != null? new TPResolvableActionEntry<TPEntry.FQDN>(entry, action, db.metaData) : null;
    }

    @Override
    public TPEntry.FQDN findByFQDN(String domainName) {
        DBClassHolder.Database db = dbManager.getDatabase();
        if(db == null) {
            logger.warn("TippingPoint database is not available yet.");
            return null;
        }
        return db.data.findFQDN(domainName);
    }

    /**
     * Returns a lazily mapped iterator over every entry: each is run through the filter, and
     * filterNonNull drops entries for which the filter gives no action. Unlike findByFQDN, a null
     * filterID is passed straight to findFilter rather than replaced by the default filter.
     */
    @Override
    public
    @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    FuncIterator<TPResolvableActionEntry<TPEntry>> getAllFilteredEntries(String filterID) {
        // Captured once so the mapper attaches metaData from the same database whose entries are
        // being iterated.
        final DBClassHolder.Database db = dbManager.getDatabase();
        if(db == null) {
            logger.warn("TippingPoint database is not available yet.");
            return EmptyIterator.instance();
        }
        
        final TPFilter filter = filtersManager.findFilter(filterID);
        if(filter == null) {
            logger.warn("Filter ID {} was not found", filterID);
            return EmptyIterator.instance();
        }
        
        return db.entries().map(new Func1NE<TPEntry, TPResolvableActionEntry<TPEntry>>() {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public TPResolvableActionEntry<TPEntry> apply(TPEntry entry) {
                Entry.Action action = filter.apply(entry);
                return action == null ? null :
                        new TPResolvableActionEntry<TPEntry>(entry, action, db.metaData);
            }
        }).filterNonNull();
    }

    @Override
    public String getKey() {
        return getTpConfig().getTpKey();
    }

    @Override
    public String getBaseURL() {
        return getTpConfig().getTpBaseUrl();
    }

    @Override
    public long getLastUpdateTime () {
        // Milliseconds since the epoch, written from an update's start time; 0 when no update has
        // ever changed the versions.
        return propertyManager.getLong("tippingpoint.lastupdate", 0);
    }

    @Override
    public long getLastSuccessfullCheckTime() {
        // Start time of the last update that completed successfully, or 0 if none has.
        return propertyManager.getLong("tippingpoint.lastsuccesfullcheck", 0);
    }

    @Override
    public long getLastCheckTime() {
        // Written by every update attempt that reaches the license check, whatever its outcome;
        // scheduleRegularUpdates bases its delay on it.
        return propertyManager.getLong("tippingpoint.lastcheck", 0);
    }

    @Override
    public String isKeyValid() {
        // The stored status is one of "valid", "invalid", "expired" or "failed" as set by
        // doUpdate, or null if no update has recorded one.
        String keyValidString = propertyManager.getString("tippingpoint.key.valid", null);
        String keyIsValid;
        if(keyValidString == null){
            keyIsValid = null;
        }
        else {
            keyIsValid = keyValidString;
        }
        return  keyIsValid;
    }

    @Override
    public String getProxyAddress() {
        return getTpConfig ().getProxyServer();
    }

    @Override
    public int getProxyPort() {
        return getTpConfig ().getProxyPort();
    }

    @Override
    public boolean getProxyEnabled() {
        return getTpConfig().isProxyEnabled();
    }

    @Override
    public long getUpdateInterval() {
        // In seconds: scheduleRegularUpdates multiplies it by 1000 for both the delay and the
        // period.
        return getTpConfig().getCheckInterval ();
    }

    @Override
    public void getFullUpdate() {
        // Runs in the caller's thread until the key validation is handed off asynchronously; it
        // returns early without effect if another update holds the updating flag.
        doUpdate(true);
    }

    @Override
    public boolean isAvailable (){
        return dbManager.isAvailable();
    }

    @Override
    public MetaData getMetaData() {
        DBClassHolder.Database db = dbManager.getDatabase();
        return db != null? db.metaData : null;
    }

    @Override
    public TPFilter buildDefaultUIFilter() {
        MetaData metaData = getMetaData();
        if(metaData == null)
            return null;
        
        List<TPActionMatcher> list = new ArrayList<TPActionMatcher>();
        for(MetaData.Entry e : metaData.typeEntries) {
            // One matcher per threat type in the metadata, each matching FQDN entries with a score
            // of MIN_SCORE and up.
            list.add(TPActionMatcher.builder().
                            withAction(TPFiltersServiceManager.DEFAULT_ACTION)
                            .withEntryType(TPEntryType.FQDN)
                            .withScore(ScoreMatcher.Relation.GT, TPFiltersService.MIN_SCORE - 1)
                            .withThreatType(e.id)
                            .build());
        }
        return new TPFilter(list);
    }

    // Private Methods
    private void configureProxy (){
        //Always set the properties. This allows the proxy host and port to be updated at any time
        String host = getTpConfig().getProxyServer();
        boolean isProxyEnabled = getTpConfig().isProxyEnabled();

        // Re-evaluated on every update and config change so the JVM properties follow the current
        // config.
        if(isProxyEnabled){
            int port = getTpConfig().getProxyPort();
            logger.info("Configuring HTTP/HTTPS poxy server: {}:{}", host, port);
            System.setProperty(HTTPS_HOST_SYS_PROP, host);
            // A port of 0 means none was configured: the port property is cleared so the JVM
            // default applies.
            if(port != 0) {
                System.setProperty(HTTPS_PORT_SYS_PROP, String.valueOf(port));
            }
            else
                System.clearProperty(HTTPS_PORT_SYS_PROP);
        }
        else {
            logger.info("Proxy is disabled. Clearing the jvm system properties");
            System.clearProperty(HTTPS_HOST_SYS_PROP);
            System.clearProperty(HTTPS_PORT_SYS_PROP);
        }
    }

    private void scheduleRegularUpdates (boolean forceNow, boolean fullUpdate){
        // A zero millisecond delay, so a forced call starts immediately.
        scheduleRegularUpdates(forceNow, 0, TimeUnit.MILLISECONDS, fullUpdate);
    }

    private synchronized void scheduleRegularUpdates (boolean forceNow, long initialDelay, TimeUnit tu, boolean fullUpdate){
        // Scheduling needs the service started, a non-empty URL and key, and no load in progress;
        // otherwise the call is dropped and a later trigger must schedule again.
        if(!started.get() || !configComplete() || loading.get()){
            logger.debug("No TP update scheduling");
            return;
        }
        // Without forceNow an existing schedule is kept; this is why the interval-change handler
        // cancels first.
        if(!forceNow && scheduledUpdate != null) {
            logger.debug("No TP update scheduling");
            return; // An update has already been scheduled for the future and this doesn't require update now
        }

        cancelScheduledUpdate(); //cancel any previous update

        long updateInterval = getUpdateInterval();
        // Forced: the given delay converted to ms (raw ms when tu is null). Otherwise the time
        // left until the next due check, e.g. last check 10 minutes ago with a 3600 s interval
        // gives 3600000 - 600000 = 3000000 ms; an overdue check gives 0.
        long delay = forceNow? (tu == null? initialDelay : tu.toMillis(initialDelay)) : Math.max (0, getLastCheckTime () + updateInterval*1000 - System.currentTimeMillis ());
        logger.info("Last update check performed on {}", new Date(getLastCheckTime()));
        logger.info("Scheduling TippingPoint updates starting in {}s every {}s", delay/1000, updateInterval);
        // The task kind is fixed when scheduling, so a schedule made with fullUpdate true performs
        // full updates on every run.
        scheduledUpdate = scheduler.scheduleAtFixedRate(fullUpdate ? updateFullTask : updateTask, delay, updateInterval*1000, TimeUnit.MILLISECONDS);
    }

    private boolean configComplete() {
        // Checked both before scheduling and at the start of each update, so clearing the URL or
        // key stops updates without cancelling the schedule.
        String baseURL = getBaseURL();
        if (baseURL.isEmpty()) {
            logger.warn("No TippingPoint server URL");
            return false;
        }
        String key = getKey();
        if (key.isEmpty()) {
            logger.warn("No TippingPoint license key");
            return false;
        }
        return true;
    }

    private synchronized void cancelScheduledUpdate (){
        if(scheduledUpdate != null){
            // false leaves a run already in progress uninterrupted; only future runs are dropped.
            scheduledUpdate.cancel(false);
            scheduledUpdate = null;
            logger.info("Scheduled Tippingpoint updates cancelled");
        }
    }

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            doUpdate();
        }
    };

    private final Runnable updateFullTask = new Runnable() {
        @Override
        public void run() {
            doFullUpdate();
        }
    };

    private void doUpdate(){ doUpdate(false); }

    private void doFullUpdate(){ doUpdate(true); }

    /**
     * Flow: config check, single-flight flag, proxy, license, key decryption, then an asynchronous
     * key validation whose code 0 chains fetching the update into dbManager.update. Every outcome
     * records the check time and a key status and commits the properties.
     */
    private void doUpdate(boolean fullUpdate){

        //Record when this update started
        final long startedAt = System.currentTimeMillis();

        // Checked before taking the flag, so this early return has nothing to release.
        if(!configComplete()) {
            logger.info("TippingPoint configuration is not complete. Canceling update.");
            return;
        }

        //Make sure that only one update can happen at a time
        if (!updating.compareAndSet(false, true)) {
            logger.info("TippingPoint update is already in progress");
            return;
        }

        logger.debug("Starting TippingPoint update");

        //To avoid concurrency issues we must make sure these variables are only read once
        final String baseURL = getBaseURL();
        final String key = getKey();

        //Make sure that the proxy is properly set (Can change at any time)
        configureProxy();

        // Is the product licensed?
        if (!licenseManager.isLicensed()) {
            // Each early exit releases the flag, records the attempt time and key status and
            // commits, so getLastCheckTime and isKeyValid reflect the failed attempt.
            logger.warn("This Application is not licensed!. Canceling Tipping Point update");
            updating.set(false);
            setLastCheckTime(startedAt);
            setKeyValidStatus("invalid");
            propertyManager.commit();
            return;
        }

        // The stored key is decrypted with the installation id; a null result ends the update with
        // status "invalid".
        final String decryptedkey = TPKeyDecryptor.decrypt(key, licenseManager.getInstallId());
        if( decryptedkey == null ) {
            logger.warn("Tipping Point RepDV Key is not valid. Error getting TippingPoint update");
            updating.set(false);
            setLastCheckTime(startedAt);
            setKeyValidStatus("invalid");
            propertyManager.commit();
            return;
        }

        final String dataVersion; final String metaVersion;
        // Null versions are sent when there is no database or a full update was asked for;
        // otherwise the loaded data and metadata versions. They are also compared after success to
        // decide whether anything changed.
        if(!fullUpdate) {
            final DBClassHolder.Database db = dbManager.getDatabase();
            if(db == null) {
                dataVersion = null; metaVersion = null;
            }
            else {
                dataVersion = db.data.version;
                metaVersion = db.metaData.version;
            }
        }
        else {
            dataVersion = null; metaVersion = null;
        }

        // The validation result code picks the branch: 0 fetches the update, 1 marks the key
        // invalid, 3, 4 or 5 mark it expired, any other code marks it failed.
        Future<TPProtocolServiceManager.KeyValidationResult> keyValResult = validateKey(decryptedkey);
        keyValResult.onComplete(new Proc1<Result<TPProtocolServiceManager.KeyValidationResult>>() {
            @Override
            public void call(Result<TPProtocolServiceManager.KeyValidationResult> validation) throws Exception {
                if(validation.isSuccess()) {
                    TPProtocolServiceManager.KeyValidationResult result = validation.success();
                    int errorCode = result.code;

                    if(errorCode == 0) {
                        // flatMap chains fetching into dbManager.update, so a failure in either
                        // step reaches the onComplete callback below as a failed result.
                        tpProtocol.getUpdate(executor, baseURL, decryptedkey, dataVersion, metaVersion)
                                .flatMap(new Func1<TPData, Future<DBClassHolder.Database>>() {
                                    @Override
                                    public Future<DBClassHolder.Database> apply(TPData data) {
                                        logger.debug("Updating internal TippingPoint database");
                                        Future<DBClassHolder.Database> db = dbManager.update(data);
                                        db.onFailure(new Proc1<Exception>() {
                                            @Override
                                            public void call (Exception e) throws Exception {
                                                if (e instanceof XMLStreamException) {
                                                    // failureCount is static, so it counts consecutive
                                                    // XML parse failures across all instances. On the
                                                    // third one a full update is requested instead of
                                                    // another incremental one (see the completion
                                                    // callback below); a success resets it to 0.
                                                    failureCount ++;
                                                }
                                            }
                                        });
                                        db.onSuccess(new Proc1<DBClassHolder.Database>() {
                                            @Override
                                            public void call (DBClassHolder.Database e) throws Exception {
                                                // Any successful database update ends a run of parse
                                                // failures.
                                                failureCount = 0;
                                            }
                                        });
                                        return db;
                                    }
                                })
                                .onComplete(new Proc1<Result<DBClassHolder.Database>>() {
                                    @Override
                                    public void call(Result<DBClassHolder.Database> res) {
                                        // The flag is released before the properties are written,
                                        // so the full update requested at the end can acquire it.
                                        updating.set(false);
                                        setLastCheckTime(startedAt);
                                        if (res.isFailure()) {
                                            Exception failure = res.failure();
                                            // Only protocol error code 1 changes the key status
                                            // (to "invalid"); other failures record just the check
                                            // time.
                                            if (failure instanceof TPProtocolError) {
                                                TPProtocolError protocolError = (TPProtocolError) failure;
                                                logger.warn("TippingPoint protocol error: {}", protocolError.getCode());
                                                if(protocolError.getCode() == 1) {
                                                    setKeyValidStatus("invalid");
                                                }
                                            }
                                        }
                                        else {
                                            DBClassHolder.Database db = res.success();
                                            logger.info("Succesfully received and processed TippingPoint update. Data version={}, metaVersion={}",
                                                    db.data.version, db.metaData.version);
                                            setLastSuccessfullCheckTime(startedAt);
                                            setKeyValidStatus("valid");
                                            // With null versions, as in a full update,
                                            // equals(null) is false, so the update time is always
                                            // recorded; with versions "5" and "7" unchanged after
                                            // an incremental fetch it is not.
                                            final boolean updated = !db.data.version.equals(dataVersion)
                                                    || !db.metaData.version.equals(metaVersion);
                                            if(updated)
                                                setLastUpdateTime(startedAt);
                                            // The local TippingPointEvent handler ignores events
                                            // from the local node; only handlers on other nodes
                                            // reload.
                                            appContext.post(new TippingPointEvent());
                                        }
                                        propertyManager.commit();
                                        // Requested only now, once the updating flag is released,
                                        // so doUpdate accepts the full update and nothing clears
                                        // the flag while it runs. getFullUpdate runs doUpdate in
                                        // this callback thread.
                                        if (failureCount >= 3) {
                                            failureCount = 0;
                                            getFullUpdate();
                                        }
                                    }
                                });
                    }
                    else if (errorCode == 1) {
                        // Same resets as the early exits above, with status "invalid" for result
                        // code 1.
                        updating.set(false);
                        setLastCheckTime(startedAt);
                        logger.warn("Tippingpoint licence key invalid. Server replyed with  message = {}", result.message);
                        setKeyValidStatus("invalid");
                        propertyManager.commit();
                    }

                    else if (errorCode == 3
                            || errorCode == 4
                            || errorCode == 5) {
                        updating.set(false);
                        setLastCheckTime(startedAt);
                        logger.warn("Tippingpoint licence key expired. Server replyed with  message = {}", result.message);
                        setKeyValidStatus("expired");
                        propertyManager.commit();
                    }

                    else {
                        updating.set(false);
                        setLastCheckTime(startedAt);
                        setKeyValidStatus("failed");
                        propertyManager.commit();
                        logger.warn("Tippingpoint licence key validation failed {}", result.message);
                    }

                }
                else {
                    // The validation future itself failed rather than returning a code; this is
                    // recorded as "failed".
                    updating.set(false);
                    setLastCheckTime(startedAt);
                    setKeyValidStatus("failed");
                    propertyManager.commit();
                    logger.warn("Tippingpoint licence key validation failed {}", validation.failure().getMessage());
                }
            }
        });
        keyValResult.onFailure(new Proc1<Exception>() {
            @Override
            public void call(Exception e) throws Exception {
                // Performs the same resets as the failure branch of the onComplete callback above,
                // logging at error level.
                updating.set(false);
                setLastCheckTime(startedAt);
                setKeyValidStatus("failed");
                propertyManager.commit();
                logger.error("Failed to Validate TP Key {}", e.getMessage());
            }
        });

    }

    private void setLastCheckTime (long value){
        propertyManager.setProperty("tippingpoint.lastcheck", value);
    }

    private Future<TPProtocolServiceManager.KeyValidationResult> validateKey(final String decryptedkey) {
        final String baseURL = getBaseURL();
        // With no URL an already-completed future is returned, built from the message-only
        // constructor; its code then decides which branch in doUpdate handles it.
        return baseURL == null || baseURL.isEmpty()?
                Futures.success(new TPProtocolServiceManager.KeyValidationResult("No TippingPoint server URL")) :
                tpProtocol.validateKey(executor, getBaseURL(), decryptedkey);
    }

    private void setLastSuccessfullCheckTime (long value){
        propertyManager.setProperty("tippingpoint.lastsuccesfullcheck", value);
    }

    private void setLastUpdateTime  (long value) {
        propertyManager.setProperty("tippingpoint.lastupdate", value);
    }

    private void setKeyValidStatus (String status) {
        // Written as one of "valid", "invalid", "expired" or "failed"; it takes effect only with
        // the commit that follows on each path.
        propertyManager.setProperty("tippingpoint.key.valid", status);
    }

    private void scheduleConfigChangeUpdate() {
        // A forced incremental update one second from now, also resetting the schedule from that
        // point.
        scheduleRegularUpdates(true, 1, TimeUnit.SECONDS, false);
    }

    private <T> boolean eq(T o1, T o2) {
        return o1 == null? o2 == null : o1.equals(o2);
    }

    // TP Config Accessor Methods

    @Override
    public TippingPointConfig getTpConfig() {
        // A whole-config snapshot; the property-change handler replaces it atomically, so callers
        // reading it twice may see two different configs.
        return tpCfg.get();
    }

    @Override
    public void setTpConfig(TippingPointConfig tpConfig) {
        // Persists the config through the property manager; tpCfg is not changed here, only the
        // property-change handler replaces it.
        tpConfig.commitConfig(propertyManager);
        // need to reset the proxy config if changed
        configureProxy();
    }

    private void reloadFiltersAndDb(){
        // Blocks scheduling until the database reload completes; nothing reschedules afterwards,
        // so a leader keeps its existing schedule.
        loading.set(true);
        //WARNING: Do not attempt de deactivate the db or filters
        // the mechanism should not disable the Tipping Point features
        //such that recovery is simple and speedy
        logger.info("Reloading Filters and DB");
        // The filters reload is not awaited, unlike in activate.
        filtersManager.load();
        dbManager.load().onComplete(new Proc1<Result<DBClassHolder.Database>>() {
            @Override
            public void call(Result<DBClassHolder.Database> result) {
                if (result.isFailure()) {
                    logger.warn("Unexpected error", result.failure());
                }
                else if (result.success().isEmpty) {
                    logger.info("No TippingPoint Data to load");
                }
                else {
                    logger.info("Successfully loaded the TippingPoint data");
                }
                loading.set(false);
            }
        });

    }

    //Other Services
    @Reference
    ApplicationContext appContext;

    protected void bindAppContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Each unbind clears the reference only if it still points at the instance being unbound, so a
     * late unbind of a replaced service does not clear its replacement.
     */
    protected void unbindAppContext(ApplicationContext context) {
        if( appContext == context )
            appContext = null;
    }

    @Reference
    TPFiltersService filtersManager;

    protected void bindFiltersManager(TPFiltersService filtersManager) {
        this.filtersManager = filtersManager;
    }

    protected void unbindFiltersManager(TPFiltersService service) {
        if( filtersManager == service ) {
            filtersManager = null;
        }
    }

    @Reference
    TPDBService dbManager;

    protected void bindDbManager(TPDBService dbManager) {
        this.dbManager = dbManager;
    }

    protected void unbindDbManager(TPDBService service) {
        if( dbManager == service ) {
            dbManager = null;
        }
    }

    @Reference
    TPProtocolService tpProtocol;

    protected void bindTpProtocol(TPProtocolService tpProtocol) {
        this.tpProtocol = tpProtocol;
    }

    protected void unbindTpProtocol(TPProtocolService service) {
        if( tpProtocol == service ) {
            tpProtocol = null;
        }
    }

    @Reference
    LicensingService licenseManager;

    protected void bindLicenseManager(LicensingService licenseManager) {
        this.licenseManager = licenseManager;
    }

    protected void unbindLicenseManager(LicensingService service) {
        if( licenseManager == service ) {
            licenseManager = null;
        }
    }

    @Reference
    JsonCodecRegistry jsonCodecRegistry;

    protected void bindJsonCodecRegistry(JsonCodecRegistry jsonCodecRegistry) {
        this.jsonCodecRegistry = jsonCodecRegistry;
    }

    protected void unbindJsonCodecRegistry(JsonCodecRegistry registry) {
        if( jsonCodecRegistry == registry )
            jsonCodecRegistry = null;
    }

    @Reference
    HealthService healthSvc;

    protected void bindHealthSvc (HealthService healthSvc) {
        this.healthSvc = healthSvc;
    }

    protected void unbindHealthSvc (HealthService service) {
        if (healthSvc == service)
            healthSvc = null;
    }

    //Message Handlers
    private class PropertyChangeEventHandler implements MessageHandler<PropertyChangeEvent> {

        @Override
        public void handle(PropertyChangeEvent msg) {
            logger.debug("Recieved Property Changed Event");
            // The config is rebuilt from the event payload and compared whole; every node stores
            // the new config, but only the leader changes the schedule.
            TippingPointConfig curCfg = new TippingPointConfig(msg.payload());
            TippingPointConfig oldCfg = getTpConfig();
            logger.debug("Old Cfg {}", oldCfg.toString());
            logger.debug("Cur Cfg {}", curCfg.toString());
            if(!oldCfg.equals(curCfg)) {
                tpCfg.set(curCfg);
                if(!appContext.isTeamLeader()){
                    logger.info("Not a Team leader, returning");
                    return;
                }
                // Interval change: rescheduling without force computes the delay from the last
                // check with the new interval, e.g. interval 3600 s to 600 s with a check 20
                // minutes ago gives delay 0.
                if(oldCfg.getCheckInterval() != curCfg.getCheckInterval()){
                    logger.info("Update interval changed");
                    // Needed because the unforced scheduleRegularUpdates keeps any existing
                    // schedule.
                    cancelScheduledUpdate();
                    scheduleRegularUpdates(false, false);
                }
                else {
                    logger.info("Proxy/Key/URL changed");
                    // Any other change (proxy, key, URL) triggers a fresh incremental update one
                    // second later.
                    scheduleConfigChangeUpdate();
                }
            }
            else{
                logger.debug("Config not changed");
            }
        }
    }

    private class TippingPointEventHandler implements MessageHandler<TippingPointEvent> {

        @Override
        public void handle(TippingPointEvent msg) {
            logger.info("Recieved {}", msg.toString());
            Node srcNode = msg.getNode();
            // Local events are ignored, so the node that applied an update does not reload its own
            // data.
            if(!srcNode.isLocal()) {
                //We have recieved an event indicating that a remote node
                //has executed a change to the filters or db
                //Therefore we must get a fresh copy of the both
                reloadFiltersAndDb();
            }
        }
    }

    /**
     * Registered with the health service in activate and removed by HEALTH_ID in deactivate.
     */
    TpHealthMonitor monitor =  new TpHealthMonitor();

    class TpHealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return HEALTH_ID;
        }

        @Override
        public Health health() {
            // Critical when any of these five references is unbound; the license manager and the
            // health service are not checked.
            if (appContext == null || filtersManager == null || dbManager == null
                    || jsonCodecRegistry == null || tpProtocol == null) {
                final String healthMsg = "The dependecies for TippingPointServiceManager not satisfied";
                logger.error(healthMsg + ", changing app health to CRITICAL");
                return Health.critical(healthMsg);
            } else
                return Health.healthy();
        }

    }

}

/*
 * Starts ControllerHost with one or two members on a new temporary folder for each test. It checks
 * start-up loading, filter management and its persistence, configuration, the scheduling of
 * checks, team sharing and leadership, and shutdown. Helpers write the database, metadata, filter
 * and properties files before a host starts, and read them back afterwards to see what was saved.
 * Schedules are observed by peeking at the queue of the member's ScheduledThreadPoolExecutor, and
 * await polls a condition for up to 5 seconds. tearDown stops any host, then waits briefly on the
 * loopback socket to show that nothing connected.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.app.sentinel.config.FileConfigStore;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.messages.TippingPointEvent;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContextImpl;
import com.hp.sdn.app.sentinel.tp.TPEntriesDB;
import com.hp.sdn.app.sentinel.tp.TPEntriesDBJsonSerializer;
import com.hp.sdn.app.sentinel.tp.TPMetaDataJsonSerializer;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPActionMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.filter.TPFiltersJsonSerializer;
import com.hp.sdn.app.sentinel.tp.protocol.HostInfoBuilder;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The components as the host example starts them, on data folders made here. The feed URL points
 * at a loopback socket that must never be contacted: every update stops at the licence check.
 */
public class HostedServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private ServerSocket feed;
    private String url;
    private ControllerHost host;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Port 0 lets the system pick a free port, and binding to loopback keeps the socket local.
        // No accept runs during the test, so any connection waits in the backlog of 10.
        feed = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        url = "http://127.0.0.1:" + feed.getLocalPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        // host is still null when a test fails before starting one, hence the check.
        if (host != null)
            host.stop();
        // A connection made at any time during the test sits in the backlog, so accept returns it
        // at once; only a SocketTimeoutException after 100 ms counts as a pass. The AssertionError
        // from fail escapes the catch, and the socket is closed either way.
        feed.setSoTimeout(100);
        try {
            feed.accept();
            fail("the feed server was contacted");
        } catch (SocketTimeoutException expected) {
        } finally {
            feed.close();
        }
    }

    @Test
    public void startUpLoadsStoredFiltersAndDb() throws Exception {
        // The files are written before start so that the host finds them on its first load.
        // Availability is awaited because it is not expected right after start.
        storeDb();
        TPFilter mine = filter("f1", "Mine");
        store(TPFiltersService.CONFIG_FILE_NAME, new TPFiltersJsonSerializer(), new TPFilters(Arrays.asList(mine)));
        host = ControllerHost.start(dir, 1);
        final TippingPointService tp = host.member(0).tippingPointService();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tp.isAvailable();
            }
        });
        assertEquals("m1", tp.getMetaData().version);
        assertEquals(Entry.Action.DROP, tp.findByFQDN("bad.example.com", null).getAction());
        assertEquals("Mine", host.member(0).filtersService().findFilter("f1").getName());
        // The stored file names only f1, yet the default filter is still expected after start.
        assertNotNull(host.member(0).filtersService().findFilter(TPFiltersService.DEFAULT_FILTER_ID));
    }

    @Test
    public void startUpWithNothingStored() throws Exception {
        host = ControllerHost.start(dir, 1);
        ControllerHost.Member m = host.member(0);
        assertNotNull(m.filtersService().findFilter(TPFiltersService.DEFAULT_FILTER_ID));
        // This is read straight from the filters file, so with nothing stored the default filter
        // must be both in memory and saved.
        assertNotNull(storedFilters().find(TPFiltersService.DEFAULT_FILTER_ID));
        assertFalse(m.tippingPointService().isAvailable());
        // Exactly one monitor is registered. It reports healthy with no database loaded and turns
        // critical once the service is unbound as TPProtocolService, so its health does not depend
        // on a loaded database.
        assertEquals(1, m.healthService().monitors().size());
        HealthMonitorable monitor = m.healthService().monitors().iterator().next();
        assertTrue(monitor.health().isHealthy());
        m.unbind(m.tippingPointService(), TPProtocolService.class);
        assertFalse(monitor.health().isHealthy());
        // The HCID is the install id, an underscore, then the decimal String.hashCode of the key;
        // for "k" that is 107, the code of its single character.
        assertEquals(m.licenseService().installId() + "_" + "k".hashCode(), HostInfoBuilder.getHostInfo("k").getHCID());
    }

    @Test
    public void filterManagement() throws Exception {
        host = ControllerHost.start(dir, 1);
        TPFiltersService fs = host.member(0).filtersService();
        // The list is synchronized because the handler may run on a thread other than the test's.
        // Each event is recorded as its type and whether its node is local.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        host.member(0).context().addHandler(PolicyArtifactChangeEvent.class, new MessageHandler<PolicyArtifactChangeEvent>() {
            public void handle(PolicyArtifactChangeEvent msg) {
                events.add(msg.type() + " " + msg.getNode().isLocal());
            }
        });
        // Six changing calls are made, but exactly five events are expected, all local because
        // this member made the changes. So one call posts no event, and the default filter is
        // still stored afterwards despite its removal.
        assertTrue(fs.addFilter(filter("f1", "One")));
        fs.updateFilter(filter("f1", "Renamed"));
        fs.addFilter(filter("f2", "Two"));
        fs.removeFilter("f2");
        fs.removeFilter(TPFiltersService.DEFAULT_FILTER_ID);
        fs.addFilter(filter("f3", null));
        assertEquals(Collections.nCopies(5, "THREATDV_FILTER_CHANGED true"), events);
        // Lower-case "renamed" finds "Renamed", so name look-up is expected to ignore case.
        assertEquals("f1", fs.findFilterByName("renamed").getId());
        assertNull(fs.findFilterByName("Two"));
        assertNull(fs.findFilter("f2"));
        // The minimal and maximal ids, and the minimal name, must give the shared noneFilter and
        // allFilter instances, checked by identity.
        assertSame(TPFiltersService.noneFilter, fs.findFilter(TPFiltersService.MINIMAL_FILTER_ID));
        assertSame(TPFiltersService.noneFilter, fs.findFilterByName(TPFiltersService.MINIMAL_FILTER_NAME));
        assertSame(TPFiltersService.allFilter, fs.findFilter(TPFiltersService.MAXIMAL_FILTER_ID));
        assertEquals("Renamed", storedFilters().find("f1").getName());
        assertNotNull(storedFilters().find(TPFiltersService.DEFAULT_FILTER_ID));
        // A restart on the same folder must reload the filters from the file saved above.
        host.stop();
        host = ControllerHost.start(dir, 1);
        TPFilters loaded = host.member(0).filtersService().getFilters();
        assertEquals("Renamed", loaded.find("f1").getName());
        assertNull(loaded.find("f2"));
        assertNotNull(loaded.find(TPFiltersService.DEFAULT_FILTER_ID));
    }

    @Test
    public void configuration() throws Exception {
        // The properties are written before start, and the keys must match exactly, including
        // tippingpoint.lastsuccesfullcheck.
        props("tippingpoint.url", url, "tippingpoint.key", "k1", "tippingpoint.lastupdate", "123",
                "tippingpoint.lastsuccesfullcheck", "456");
        host = ControllerHost.start(dir, 1);
        final ControllerHost.Member m = host.member(0);
        TippingPointService tp = m.tippingPointService();
        awaitSchedule(m);
        long lastCheck = tp.getLastCheckTime();
        assertEquals(lastCheck, Long.parseLong(props().getProperty("tippingpoint.lastcheck")));
        // The stored times come back unchanged because the check never succeeds here, and the key
        // is reported invalid.
        assertEquals(123, tp.getLastUpdateTime());
        assertEquals(456, tp.getLastSuccessfullCheckTime());
        assertEquals("invalid", tp.isKeyValid());

        // The arguments are key, url, proxy host, proxy port, a flag and a check interval. With
        // the flag true and port 3128, both https proxy system properties are set, and the
        // interval 100 is saved.
        tp.setTpConfig(new TippingPointConfig("k1", url, "proxy.test", 3128, true, 100));
        assertEquals("100", props().getProperty("tippingpoint.checkinterval"));
        assertEquals(100, tp.getTpConfig().getCheckInterval());
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        // The new config reschedules from the last check, and the interval is in seconds. Example:
        // with the last check at T and now at T+3000 ms, 100 s gives a delay of 97000 ms; the 2000
        // ms slack allows for timing.
        long delay = awaitSchedule(m).getDelay(TimeUnit.MILLISECONDS);
        long expected = lastCheck + 100000 - System.currentTimeMillis();
        assertTrue(delay + " vs " + expected, Math.abs(delay - expected) < 2000);

        // Port 0 clears https.proxyPort but keeps the host, and the flag false clears both. These
        // are JVM-wide system properties, so ending with them cleared keeps them out of later
        // tests.
        tp.setTpConfig(new TippingPointConfig("k1", url, "proxy.test", 0, true, 100));
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        tp.setTpConfig(new TippingPointConfig("k1", url, "proxy.test", 3128, false, 100));
        assertNull(System.getProperty("https.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
    }

    @Test
    public void updatesStopAtLicenceCheck() throws Exception {
        props("tippingpoint.url", url, "tippingpoint.key", "k1");
        host = ControllerHost.start(dir, 1);
        TippingPointService tp = host.member(0).tippingPointService();
        awaitSchedule(host.member(0));
        // The first check runs when the schedule starts, and it records the key as invalid in the
        // properties file.
        long first = tp.getLastCheckTime();
        assertTrue(first > 0);
        assertEquals("invalid", props().getProperty("tippingpoint.key.valid"));
        // The 5 ms sleep lets the clock move on, so the next check time can be strictly greater.
        Thread.sleep(5);
        // The check time is asserted right after this call, so the full update is expected to have
        // made its check before it returns. The successful-check time stays 0.
        tp.getFullUpdate();
        assertTrue(tp.getLastCheckTime() > first);
        assertEquals("invalid", tp.isKeyValid());
        assertEquals(0, tp.getLastSuccessfullCheckTime());
    }

    @Test
    public void nothingScheduledWithoutUrlOrKey() throws Exception {
        // The key is empty at start, and the config set below has a key but an empty url. Neither
        // state may schedule or run a check, so after 300 ms the queue is empty, the check time is
        // 0 and the key validity is null.
        props("tippingpoint.url", url, "tippingpoint.key", "");
        host = ControllerHost.start(dir, 1);
        TippingPointService tp = host.member(0).tippingPointService();
        tp.setTpConfig(new TippingPointConfig("k1", "", "", 0, false, 3600));
        tp.getFullUpdate();
        Thread.sleep(300);
        assertNull(schedule(host.member(0)));
        assertEquals(0, tp.getLastCheckTime());
        assertNull(tp.isKeyValid());
    }

    @Test
    public void teamSharesFiltersAndData() throws Exception {
        host = ControllerHost.start(dir, 2);
        final ControllerHost.Member a = host.member(0);
        final ControllerHost.Member b = host.member(1);
        // Both members share one data folder, and the filter added on a must reach b through the
        // team.
        a.filtersService().addFilter(filter("f1", "One"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return b.filtersService().findFilter("f1") != null;
            }
        });
        // The database files are written after start. The event posted from a is then expected to
        // make only b load them, while a, the poster, stays unavailable.
        storeDb();
        a.context().post(new TippingPointEvent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return b.tippingPointService().isAvailable();
            }
        });
        assertFalse(a.tippingPointService().isAvailable());
    }

    @Test
    public void leaderStopPromotesNext() throws Exception {
        props("tippingpoint.url", url, "tippingpoint.key", "k1");
        host = ControllerHost.start(dir, 2);
        // Member 0 joined first and leads, so only it has a schedule.
        awaitSchedule(host.member(0));
        final TippingPointService next = host.member(1).tippingPointService();
        assertNull(schedule(host.member(1)));
        final long before = next.getLastCheckTime();
        Thread.sleep(5);
        // Stopping the leader promotes the next live member. That member takes over the schedule
        // and runs its own check, which again finds the key invalid.
        host.stopMember(0);
        assertTrue(host.member(1).context().isTeamLeader());
        awaitSchedule(host.member(1));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return next.getLastCheckTime() > before;
            }
        });
        assertEquals("invalid", next.isKeyValid());
    }

    @Test
    public void handingLeadCancelsSchedule() throws Exception {
        props("tippingpoint.url", url, "tippingpoint.key", "k1");
        host = ControllerHost.start(dir, 2);
        ScheduledFuture<?> first = awaitSchedule(host.member(0));
        // handLead runs the demotion and promotion callbacks on the caller's thread, so the old
        // schedule is already cancelled on return and can be checked without waiting.
        host.handLead(0, 1);
        assertTrue(first.isCancelled());
        assertNull(schedule(host.member(0)));
        ScheduledFuture<?> second = awaitSchedule(host.member(1));
        host.handLead(1, 0);
        assertTrue(second.isCancelled());
        awaitSchedule(host.member(0));
    }

    @Test
    public void deactivate() throws Exception {
        props("tippingpoint.url", url, "tippingpoint.key", "k1");
        storeDb();
        host = ControllerHost.start(dir, 1);
        ControllerHost.Member m = host.member(0);
        ScheduledFuture<?> scheduled = awaitSchedule(m);
        assertTrue(m.tippingPointService().isAvailable());
        // Stopping the only member must remove its health monitor, cancel its schedule and leave
        // its database service unavailable. m can still be queried after the stop.
        host.stopMember(0);
        assertTrue(m.healthService().monitors().isEmpty());
        assertTrue(scheduled.isCancelled());
        assertFalse(m.dbService().isAvailable());
    }

    /**
     * Gives NOTIFY for any score above 50. The name doubles as the description and may be null, as
     * it is for f3.
     */
    private static TPFilter filter(String id, String name) {
        return new TPFilter(id, name, name, TPActionMatcher.builder().withAction(Entry.Action.NOTIFY)
                .withScore(ScoreMatcher.Relation.GT, 50).build());
    }

    /**
     * Writes metadata version m1 and a database d1 holding only bad.example.com. Both are written
     * synchronously, so they are on disk before a host or event reads them.
     */
    private void storeDb() throws Exception {
        List<MetaData.Entry> one = Arrays.asList(new MetaData.Entry(1, "one"));
        store(TPDBService.META_DATA_FILE_NAME, new TPMetaDataJsonSerializer(),
                new MetaData("m1", "geo", one, "type", one, "source", one));
        store(TPDBService.DATA_FILE_NAME, new TPEntriesDBJsonSerializer(), new TPEntriesDB("d1",
                Arrays.asList(new TPEntry.FQDN(1, 1, 1, 90, 0L, 0L, "bad.example.com", true)),
                Collections.<TPEntry.IPv4>emptyList(), Collections.<TPEntry.IPv6>emptyList()));
    }

    private <T> void store(String name, Serializer<T> serializer, T value) throws Exception {
        new FileConfigStore<T>(new File(dir, name), serializer, null).saveSync(value);
    }

    /**
     * Reads the saved filters from disk, bypassing the service, to check what was persisted.
     */
    private TPFilters storedFilters() throws Exception {
        InputStream in = new FileInputStream(new File(dir, TPFiltersService.CONFIG_FILE_NAME));
        try {
            return new TPFiltersJsonSerializer().deserialize(in);
        } finally {
            in.close();
        }
    }

    /**
     * The arguments alternate key and value, and an odd count throws
     * ArrayIndexOutOfBoundsException. The whole file is replaced, so call this before the host
     * starts.
     */
    private void props(String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        OutputStream out = new FileOutputStream(new File(dir, ApplicationContextImpl.CONFIG_FILE));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    private Properties props() throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(dir, ApplicationContextImpl.CONFIG_FILE));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    @SuppressWarnings("deprecation")
    private static ScheduledThreadPoolExecutor executor(ControllerHost.Member m) {
        // The cast throws ClassCastException if the execution context is any other kind of
        // executor. The accessor is deprecated, hence the suppression.
        return (ScheduledThreadPoolExecutor) m.context().executionContext();
    }

    /** The schedule waiting on the member's executor, or null. */
    private static ScheduledFuture<?> schedule(ControllerHost.Member m) {
        // A ScheduledThreadPoolExecutor orders its queue by delay, so the head is the next waiting
        // task; a task that is running is not in the queue.
        return (ScheduledFuture<?>) executor(m).getQueue().peek();
    }

    /** Waits for a schedule whose first run, if due, has finished, and for the executor to idle. */
    private static ScheduledFuture<?> awaitSchedule(final ControllerHost.Member m) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                ScheduledFuture<?> f = schedule(m);
                // A positive delay means the head is not due, no active thread means no run is in
                // progress, and a check time above 0 means at least one check has finished.
                return f != null && f.getDelay(TimeUnit.MILLISECONDS) > 0 && executor(m).getActiveCount() == 0
                        && m.tippingPointService().getLastCheckTime() > 0;
            }
        });
        // The queue is peeked again, so this returns the head as it stands after the wait.
        return schedule(m);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after about 5 seconds. An exception from the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            Thread.sleep(10);
        }
    }
}

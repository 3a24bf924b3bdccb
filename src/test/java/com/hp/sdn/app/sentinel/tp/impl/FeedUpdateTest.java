package com.hp.sdn.app.sentinel.tp.impl;

import static com.hp.sdn.app.sentinel.tp.TestData.data;
import static com.hp.sdn.app.sentinel.tp.TestData.fqdn;
import static com.hp.sdn.app.sentinel.tp.TestData.group;
import static com.hp.sdn.app.sentinel.tp.TestData.ip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.tp.DBClassHolder.Database;
import com.hp.sdn.app.sentinel.tp.TLSUtils;
import com.hp.sdn.app.sentinel.tp.TestData;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.impl.TPProtocolServiceManager.KeyValidationResult;
import com.hp.sdn.app.sentinel.tp.protocol.DataReceiver;
import com.hp.sdn.app.sentinel.tp.protocol.ServiceInfoReceiver;
import com.hp.sdn.app.sentinel.tp.protocol.TPHttpRequestBuilder;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;
import com.hp.sdn.app.sentinel.tp.protocol.TPInfo;
import com.hp.sdn.app.sentinel.tp.protocol.TPProtocolError;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ConfirmationResponse;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;

import controller.ControllerHost;
import feed.FeedServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Key check, download and update jobs against the feed server stand-in. The download and update
 * tests start behind the licence check, with a ConfirmationResponse made here.
 */
public class FeedUpdateTest {

    /**
     * TestData numbers from 1, so geo 1 is Germany and 2 is Japan, and type 1 is Malware, 2 is
     * Phishing and 3 is Spam.
     */
    static final String[] GEO = {"Germany", "Japan"};
    static final String[] TYPES = {"Malware", "Phishing", "Spam"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so each test has its own pool; tearDown
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private File feed;
    private FeedServer server;
    private String base;
    private ControllerHost host;
    private File dataDir;

    /** A feed folder at version 1.0.0.1 with metadata 1.0.0.1. */
    static File writeFeed(File feed) throws Exception {
        // Five entries in all: three fqdn, one IPv4 and one IPv6. The file names follow the
        // full-version and meta-version form that the service info test expects in its paths.
        data(feed, "full-1.0.0.1.xml.gz",
                group("fqdn", "add", fqdn("bad.example.com", false, 1, 1, 90),
                        fqdn("phish.example.net", true, 2, 2, 80), fqdn("spam.example.org", false, 3, 1, 79)),
                group("ipv4", "add", ip("192.0.2.1/32", 1, 1, 95)), group("ipv6", "add", ip("2001:db8::/32", 2, 2, 85)));
        TestData.meta(feed, "meta-1.0.0.1.xml.gz", GEO, TYPES, new String[] {"Honeypot"});
        return feed;
    }

    /**
     * Waits up to 20 seconds. The callback stores its Result in a one-slot array because an
     * anonymous class can only capture final locals, and the latch's countDown makes that write
     * visible to this thread.
     */
    static <T> Result<T> await(Future<T> future) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Result<?>[] res = new Result<?>[1];
        future.onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> r) {
                res[0] = r;
                done.countDown();
            }
        });
        // Fails the test instead of hanging when a job never completes.
        assertTrue("future did not complete", done.await(20, TimeUnit.SECONDS));
        // The array is typed Result<?> because generic arrays cannot be created; this cast
        // restores T.
        @SuppressWarnings("unchecked")
        Result<T> r = (Result<T>) res[0];
        return r;
    }

    /** The steps after the licence check: service info request, then the download. */
    static Future<TPData> download(ExecutorService executor, String base, String key, String version,
            String metaVersion) {
        // Handed to ServiceInfoReceiver in place of a licence check's answer, with only the
        // service key filled in.
        ConfirmationResponse cr = new ConfirmationResponse();
        cr.setServiceKey(key);
        return new ServiceInfoReceiver(executor, base, version, metaVersion, key).apply(cr)
                .map(new Func1<ServiceInfo, TPInfo>() {
                    @Override
                    public TPInfo apply(ServiceInfo si) throws Exception {
                        // Each download gets its own temporary folder, and the downloaded files
                        // land there, as the data receiver test checks.
                        return new TPInfo(si, Files.createTempDirectory("tp-test-"));
                    }
                }).flatMap(new DataReceiver(executor, metaVersion));
    }

    /**
     * Downloads with the key service-key and applies the result, returning the database that the
     * update produced.
     */
    static Database update(TPDBService db, ExecutorService executor, String base, String version, String metaVersion)
            throws Exception {
        Result<TPData> data = await(download(executor, base, "service-key", version, metaVersion));
        return await(db.update(data.success())).success();
    }

    @Before
    public void setUp() throws Exception {
        feed = writeFeed(tmp.newFolder("feed"));
        // Port 0 is passed, so base is built from the port that getPort reports.
        server = new FeedServer(0, feed);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        dataDir = tmp.newFolder("data");
        // All tests use member(0) of this host.
        host = ControllerHost.start(dataDir, 1);
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
        executor.shutdownNow();
    }

    @Test
    public void keyCheckIsRefusedByFeedServer() throws Exception {
        // validated shows that the server answered; the code it sent is 1 and the key is not
        // valid.
        KeyValidationResult r = await(host.member(0).protocolService().validateKey(executor, base, "a-key")).success();
        assertTrue(r.validated);
        assertEquals(1, r.code);
        assertFalse(r.isValid());
    }

    @Test
    public void keyCheckAgainstClosedPortIsNotValidated() throws Exception {
        // Binding and then closing a socket leaves a port with nothing listening, so the request
        // cannot connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        KeyValidationResult r = await(host.member(0).protocolService()
                .validateKey(executor, "http://127.0.0.1:" + port, "a-key")).success();
        // With no answer, validated stays false and the code is -1.
        assertFalse(r.validated);
        assertEquals(-1, r.code);
    }

    @Test
    public void httpsNeedsCertificateForTheHostNamed() throws Exception {
        File store = new File(tmp.getRoot(), "feed.jks");
        // Generates a one-day RSA key pair whose certificate names only localhost, both as CN and
        // as a DNS SAN, so the outcome of the name check depends on the host in the URL.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "feed", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "1", "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "secret",
                "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(TLSUtils.loadKeyStore(null, store.getPath(), "JKS", "secret"), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server's key material
        // is needed here.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Status 200 with length -1 sends no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        https.start();
        try {
            // The client trusts the very store the server uses, so only the host name check can
            // make a call fail.
            SSLSocketFactory trusting = TLSUtils.createSocketFactoryFor(null, store.getPath(), "JKS", "secret");
            String port = ":" + https.getAddress().getPort() + "/";
            assertTrue(await(TPHttpRequestBuilder.builderWithNoHostnameVerifier().withSSLSocketFactory(trusting)
                    .withURL("https://localhost" + port).build().getSuccessString(executor)).isSuccess());
            // the certificate names localhost, not the address
            assertTrue(await(TPHttpRequestBuilder.builderWithNoHostnameVerifier().withSSLSocketFactory(trusting)
                    .withURL("https://127.0.0.1" + port).build().getSuccessString(executor)).isFailure());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            https.stop(0);
        }
    }

    @Test
    public void getUpdateFailsAtRefusedActivation() throws Exception {
        // getUpdate starts with activation, which the server refuses, so the failure is a
        // TPProtocolError carrying code 1.
        Exception e = await(host.member(0).protocolService().getUpdate(executor, base, "a-key", null, null)).failure();
        assertEquals(1, ((TPProtocolError) e).getCode());
    }

    @Test
    public void serviceInfoReceiverGetsServiceInfo() throws Exception {
        ConfirmationResponse cr = new ConfirmationResponse();
        cr.setServiceKey("service-key");
        ServiceInfo si = await(new ServiceInfoReceiver(executor, base, null, null, "k").apply(cr)).success();
        // With null current versions, the reply describes a full data set and its metadata.
        assertEquals("full", si.getDataType());
        assertEquals("1.0.0.1", si.getDataVersion());
        assertEquals(base + "/full-1.0.0.1.xml.gz", si.getDataPath());
        assertEquals(base + "/meta-1.0.0.1.xml.gz", si.getMetaPath());
    }

    @Test
    public void dataReceiverDownloadsFullDataAndMeta() throws Exception {
        TPData data = await(download(executor, base, "service-key", null, null)).success();
        assertTrue(data.fullData);
        assertEquals("1.0.0.1", data.version);
        assertEquals("1.0.0.1", data.metaVersion);
        // A full download is one block file, placed in the TPData's base folder.
        assertEquals(1, data.dataBlockFiles.size());
        assertEquals(data.baseDir.toFile(), data.dataBlockFiles.get(0).getParentFile());
        assertTrue(data.dataBlockFiles.get(0).length() > 0);
        assertTrue(data.metaDataFile.isFile());
        // This test never passes the download to an update, so it deletes the files itself.
        data.removeAllData();
    }

    @Test
    public void updateBuildsSavesAndDeletesDownload() throws Exception {
        TPData data = await(download(executor, base, "service-key", null, null)).success();
        TPDBService dbs = host.member(0).dbService();
        Database db = await(dbs.update(data)).success();
        assertEquals("1.0.0.1", db.data.version);
        // Five entries: the three fqdn, one IPv4 and one IPv6 entries written by writeFeed.
        assertEquals(5, db.getEntriesCount());
        assertEquals(90, db.data.findFQDN("bad.example.com").score);
        assertEquals("Phishing", db.metaData.typeEntries.getValue(2));
        assertTrue(dbs.isAvailable());
        // The update saves the database as gzipped JSON and the metadata as JSON in the host data
        // folder, then deletes the download folder.
        assertTrue(new File(dataDir, "tpData.json.gz").isFile());
        assertTrue(new File(dataDir, "tpMetaData.json").isFile());
        assertFalse(data.baseDir.toFile().exists());
    }

    @Test
    public void partialUpdateAppliesBlocksInOrderOnCurrentData() throws Exception {
        TPDBService dbs = host.member(0).dbService();
        update(dbs, executor, base, null, null);
        data(feed, "full-1.0.0.2.xml.gz", group("fqdn", "add", fqdn("bad.example.com", false, 1, 1, 90)));
        // block 1 adds new.example.com and temp.example.com, block 2 removes temp.example.com
        data(feed, "update-1.0.0.1-2.xml.gz", group("fqdn", "remove", fqdn("temp.example.com", false, 1, 1, 50)));
        // Block 1 is written after block 2, so the test cannot pass by creation order;
        // temp.example.com ends up absent only if block 1 is applied before block 2.
        data(feed, "update-1.0.0.1-1.xml.gz",
                group("fqdn", "add", fqdn("new.example.com", false, 1, 2, 88), fqdn("temp.example.com", false, 1, 1, 50)),
                group("fqdn", "update", fqdn("spam.example.org", false, 3, 1, 60)),
                group("fqdn", "remove", fqdn("phish.example.net", true, 2, 2, 80)));
        Database db = update(dbs, executor, base, "1.0.0.1", "1.0.0.1");
        assertEquals("1.0.0.2", db.data.version);
        assertEquals(88, db.data.findFQDN("new.example.com").score);
        assertEquals(60, db.data.findFQDN("spam.example.org").score);
        assertNull(db.data.findFQDN("phish.example.net"));
        assertNull(db.data.findFQDN("temp.example.com"));
        assertEquals(90, db.data.findFQDN("bad.example.com").score);
        // 5 = the 5 starting entries + new + temp - phish - temp.
        assertEquals(5, db.getEntriesCount());
        assertEquals("1.0.0.1", db.metaData.version);
    }

    @Test
    public void sameVersionDeliveredTwiceIsAppliedOnce() throws Exception {
        TPDBService dbs = host.member(0).dbService();
        Database first = update(dbs, executor, base, null, null);
        Database second = update(dbs, executor, base, null, null);
        // A second delivery of the same version returns the same Database object, so an equal
        // version is not rebuilt.
        assertSame(first, second);
    }

    @Test
    public void nonzeroServiceInfoStatusFailsUpdate() throws Exception {
        // An empty service key makes the service info step fail with a nonzero code before any
        // database is built.
        Exception e = await(download(executor, base, "", null, null)).failure();
        assertTrue(((TPProtocolError) e).getCode() != 0);
        // No update ran, so the database service still reports that nothing is available.
        assertFalse(host.member(0).dbService().isAvailable());
    }
}

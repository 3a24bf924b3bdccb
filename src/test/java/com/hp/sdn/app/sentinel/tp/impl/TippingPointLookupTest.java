/*
 * Checks look-ups, filtered listings, the default UI filter, metadata, reload after a restart and
 * the filter and metadata JSON codecs, all against one database shared by every test. setUp writes
 * a feed with FeedUpdateTest.writeFeed, serves it over HTTP, starts a one-member host on a
 * temporary data folder and runs FeedUpdateTest.update against member 0. Every expected name,
 * score and action below therefore comes from that feed. Most tests read through the static svc;
 * those that need a fresh service call restart(), which starts a second host on the same folder,
 * and stop it in a finally block.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.ServiceNotAvailableException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.json.codec.BaseCodec;
import com.hp.sdn.app.sentinel.resolver.Entry.Action;
import com.hp.sdn.app.sentinel.tp.TPEntryType;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.MetaDataCodec;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPActionMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TpFilterCodec;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import controller.ControllerHost;
import feed.FeedServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Look-ups through TippingPointService and the filter codecs, on a database updated from the feed
 * server stand-in behind the licence check, in a member started by the host example.
 */
public class TippingPointLookupTest {

    /**
     * As a class rule the folder is made before setUp and deleted only after tearDown, so the feed
     * and data folders last for every test and for the hosts that restart() starts.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Handed to FeedUpdateTest.update; tearDown ends it with shutdownNow, which interrupts any
     * task still running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static FeedServer server;
    private static ControllerHost host;
    private static File dataDir;
    /**
     * Member 0's service on the first host stays up for the whole class, so a test that changed
     * the data it serves would break the others.
     */
    private static TippingPointService svc;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 is passed here, and the update URL below is built from getPort() afterwards.
        server = new FeedServer(0, FeedUpdateTest.writeFeed(tmp.newFolder("feed")));
        server.start();
        dataDir = tmp.newFolder("data");
        // The data folder is kept so that restart() can start a second host on it.
        host = ControllerHost.start(dataDir, 1);
        FeedUpdateTest.update(host.member(0).dbService(), executor, "http://127.0.0.1:" + server.getPort(), null, null);
        svc = host.member(0).tippingPointService();
    }

    @AfterClass
    public static void tearDown() {
        host.stop();
        server.stop();
        executor.shutdownNow();
    }

    /**
     * Starts a second host on the same data folder while the first keeps running, so its service
     * can only load the files the first host saved. The caller owns the returned host and must
     * stop it.
     */
    private static ControllerHost restart() throws Exception {
        ControllerHost second = ControllerHost.start(dataDir, 1);
        // Polls up to 100 times, 50 ms apart, so for about 5 seconds. The host is returned even if
        // it never became available, so callers that need data must check isAvailable themselves.
        for (int i = 0; i < 100 && !second.member(0).tippingPointService().isAvailable(); i++) {
            Thread.sleep(50);
        }
        return second;
    }

    @Test
    public void findByFQDNWithAndWithoutFilter() {
        // A null filter id. The query is a subdomain of bad.example.com, the name
        // getAllFilteredEntries lists, and it is expected to resolve to that entry with its
        // action, threat-type name and country name filled in.
        TPResolvableActionEntry<TPEntry.FQDN> hit = svc.findByFQDN("www.bad.example.com", null);
        assertEquals(Action.DROP, hit.getAction());
        assertEquals("Malware", hit.getThreatType());
        assertEquals("Germany", hit.getGeoValue());
        assertEquals(Action.DROP, svc.findByFQDN("phish.example.net", TPFiltersService.DEFAULT_FILTER_ID).action);
        // With a null filter id spam.example.org is left out, as it is under the default filter.
        // The maximal filter passes it with NOTIFY, and an unknown filter id gives null even for a
        // listed name.
        assertNull(svc.findByFQDN("spam.example.org", null));
        assertEquals(Action.NOTIFY, svc.findByFQDN("spam.example.org", "tp-maximal-filter-id").action);
        assertNull(svc.findByFQDN("bad.example.com", "no-such-filter"));
        // The one-argument form applies no filter, so spam.example.org comes back with score 79
        // although the null-filter look-up above gave null.
        assertEquals(79, svc.findByFQDN("spam.example.org").score);
    }

    @Test
    public void getAllFilteredEntriesWithFilter() {
        List<String> names = new ArrayList<>();
        // The default filter passes exactly bad.example.com and phish.example.net, while the
        // maximal filter passes five entries.
        for (TPResolvableActionEntry<TPEntry> e : svc.getAllFilteredEntries(TPFiltersService.DEFAULT_FILTER_ID)) {
            names.add(e.getEntry());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("bad.example.com") && names.contains("phish.example.net"));
        assertEquals(5, svc.getAllFilteredEntries("tp-maximal-filter-id").toList().size());
    }

    @Test
    public void buildDefaultUIFilterHasOneMatcherPerThreatType() {
        // Three matchers are expected, as many as the threat types the metadata lists (Malware,
        // Phishing, Spam).
        TPFilter filter = svc.buildDefaultUIFilter();
        assertEquals(3, filter.matchingAction.size());
        // The filter is applied to unfiltered entries: phish.example.net gets DROP, and
        // spam.example.org matches no matcher, so it gives null.
        assertEquals(Action.DROP, filter.apply(svc.findByFQDN("phish.example.net")));
        assertNull(filter.apply(svc.findByFQDN("spam.example.org")));
    }

    @Test
    public void metaDataAndAvailability() {
        assertTrue(svc.isAvailable());
        assertEquals("1.0.0.1", svc.getMetaData().version);
        assertEquals("Japan", svc.getMetaData().geoEntries.getValue(2));
    }

    @Test
    public void restartLoadsSavedDatabase() throws Exception {
        // The second host never runs an update, so its availability and these values show that it
        // loaded the database and metadata the first host saved.
        ControllerHost second = restart();
        try {
            TippingPointService s = second.member(0).tippingPointService();
            assertTrue(s.isAvailable());
            assertEquals(90, s.findByFQDN("bad.example.com").score);
            assertEquals("Spam", s.getMetaData().typeEntries.getValue(3));
        } finally {
            second.stop();
        }
    }

    @Test
    public void filterCodecEncodesAndDecodes() throws Exception {
        // The codec takes the service so that it can turn the filter's numeric ids into metadata
        // names on encode, and back again on decode.
        TpFilterCodec codec = new TpFilterCodec(svc);
        TPFilter filter = new TPFilter("f-1", "web-1", "test filter", TPActionMatcher.builder()
                .withAction(Action.DROP).withEntryType(TPEntryType.FQDN).withThreatType(1).withGeo(1)
                .withScore(ScoreMatcher.Relation.GTEQ, 85).build());
        // Encoding writes names, not ids: threat type 1 becomes Malware, geo 1 becomes Germany and
        // GTEQ becomes greaterThanEqualTo.
        ObjectNode json = codec.encode(filter);
        JsonNode entry = json.get("entries").get(0);
        assertEquals("Malware", entry.get("threatType").asText());
        assertEquals("Germany", entry.get("country").get(0).asText());
        assertEquals("greaterThanEqualTo", entry.get("comparator").asText());
        // Decoding a tree re-parsed from the text tests a round trip through plain JSON.
        // bad.example.com, with score 90, passes the at-least-85 test and gets DROP, while
        // phish.example.net does not match.
        TPFilter back = codec.decode((ObjectNode) BaseCodec.mapper.readTree(json.toString()));
        assertEquals("web-1", back.getName());
        assertEquals(Action.DROP, back.apply(svc.findByFQDN("bad.example.com")));
        assertNull(back.apply(svc.findByFQDN("phish.example.net")));
        // The filter still decodes with its description removed, so that field is optional on
        // decode.
        json.remove("description");
        assertEquals("web-1", codec.decode((ObjectNode) BaseCodec.mapper.readTree(json.toString())).getName());
    }

    @Test
    public void filterCodecRejectsInvalidFilters() throws Exception {
        TpFilterCodec codec = new TpFilterCodec(svc);
        // Each row gives name, reputationScore array, comparator and country, spliced into
        // otherwise identical filter JSON: two names, score 101 with lessThan, between with one
        // score, an unknown country and a string score.
        String[][] bad = {{"ab", "[90]", "greaterThan", "Germany"}, {"my filter", "[90]", "greaterThan", "Germany"},
            {"web-1", "[101]", "lessThan", "Germany"}, {"web-1", "[50]", "between", "Germany"},
            {"web-1", "[90]", "greaterThan", "Atlantis"}, {"web-1", "[\"high\"]", "greaterThan", "Germany"}};
        for (String[] b : bad) {
            String json = "{\"name\":\"" + b[0] + "\",\"description\":\"d\",\"entries\":[{\"threatType\":\"Malware\","
                    + "\"reputationScore\":" + b[1] + ",\"comparator\":\"" + b[2] + "\",\"country\":[\"" + b[3]
                    + "\"],\"matchType\":\"dns\",\"priority\":0,\"active\":true,\"action\":\"drop\"}]}";
            // fail() throws AssertionError, which the CompletionException catch cannot take, so a
            // decode that accepts a row ends the test; any other exception type ends it as well.
            try {
                codec.decode((ObjectNode) BaseCodec.mapper.readTree(json));
                fail("accepted " + json);
            } catch (CompletionException e) {
                assertEquals(CompletionException.FailureReason.INVALID, e.getFailureReason());
            }
        }
    }

    @Test
    public void metaDataCodecListsCountriesAndThreatTypes() {
        MetaDataCodec.ObjectNodePair pair = new MetaDataCodec(svc.getMetaData()).encode();
        // The names are compared as exact JSON text, so their order counts: Germany then Japan,
        // and Malware, Phishing, Spam.
        assertEquals("[\"Germany\",\"Japan\"]", pair.getCountries().get("countries").toString());
        assertEquals("[\"Malware\",\"Phishing\",\"Spam\"]", pair.getThreatTypes().get("threatTypes").toString());
    }

    @Test
    public void filterCodecUnavailableAfterDeactivate() throws Exception {
        ControllerHost second = restart();
        try {
            // Only the second host's manager is deactivated, so svc stays usable. The cast needs
            // the implementation class, which sits in this package.
            TippingPointServiceManager s = (TippingPointServiceManager) second.member(0).tippingPointService();
            s.deactivate();
            assertFalse(s.isAvailable());
            TpFilterCodec codec = new TpFilterCodec(s);
            try {
                // The filter comes from svc, which still has its metadata, so the failure must
                // come from the deactivated service behind the codec.
                codec.encode(svc.buildDefaultUIFilter());
                fail("encoded without a database");
            } catch (ServiceNotAvailableException e) {
                // expected
            }
            try {
                // An empty node could never decode to a valid filter, yet
                // ServiceNotAvailableException rather than CompletionException is expected, so
                // availability must be checked before any field is read.
                codec.decode(BaseCodec.mapper.createObjectNode());
                fail("decoded without a database");
            } catch (ServiceNotAvailableException e) {
                // expected
            }
        } finally {
            second.stop();
        }
    }
}

/*
 * Runs the feed jobs end to end in one process. TestData writes gzipped XML into a temporary
 * folder, TPData wraps the files, DataParser and MetaDataParser read them, and TPEntriesDB.updated
 * applies the parsed changes to give a new database. Later tests take that database or its
 * metadata through lookups, TPResolvableActionEntry, the JSON serializers, filter matchers and TLS
 * socket factory loading. The helpers chain in one order: files first, then data builds a TPData,
 * then apply or fqdnDb produce an updated database. Each test writes its own files, so no test
 * depends on another's order.
 */
package com.hp.sdn.app.sentinel.tp;

import static com.hp.sdn.app.sentinel.tp.TestData.fqdn;
import static com.hp.sdn.app.sentinel.tp.TestData.group;
import static com.hp.sdn.app.sentinel.tp.TestData.ip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.filter.ScoreMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPActionMatcher;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.filter.TPFilters;
import com.hp.sdn.app.sentinel.tp.filter.TPFiltersJsonSerializer;
import com.hp.sdn.app.sentinel.tp.filter.TPMatcher;
import com.hp.sdn.app.sentinel.tp.protocol.DataParser;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.MetaDataParser;
import com.hp.sdn.app.sentinel.tp.protocol.ParsingError;
import com.hp.sdn.app.sentinel.tp.protocol.TPData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.sdn.app.sentinel.tp.protocol.TPXMLContext;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.RequestForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The feed jobs, each through the classes the program joins. */
public class FeedJobsTest {

    /**
     * The JUnit rule makes a fresh folder for each test and deletes it afterwards, so file names
     * such as f.xml.gz can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the metadata value lists. TestData numbers them from 1, so geo 1 is US, geo 2 is
     * DE, type 2 is Phishing, and source 1 is Feed, which every generated entry refers to.
     */
    private static final String[] GEO = {"US", "DE"};
    private static final String[] TYPES = {"Botnet", "Phishing"};
    private static final String[] SOURCES = {"Feed"};

    /**
     * Writes meta.xml.gz again on each call from the arrays above, so every TPData here carries
     * metadata version m1 and the same dictionary.
     */
    private TPData data(String version, File... blocks) throws Exception {
        File meta = TestData.meta(tmp.getRoot(), "meta.xml.gz", GEO, TYPES, SOURCES);
        // no base dir: a collected TPData deletes its base dir, and these files share one folder
        return new TPData(null, false, version, Arrays.asList(blocks), "m1", meta);
    }

    /**
     * Parses every data block and passes the result, with the TPData's version, to updated.
     * Callers must keep the returned database, because the input one is left unchanged, as the
     * first test checks.
     */
    private TPEntriesDB apply(TPEntriesDB db, TPData data) throws Exception {
        return db.updated(data.version, DataParser.parse(data));
    }

    /**
     * Builds a v1 database from a single fqdn add group applied to an empty TPEntriesDB.
     */
    private TPEntriesDB fqdnDb(String... entries) throws Exception {
        File block = TestData.data(tmp.getRoot(), "f.xml.gz", group("fqdn", "add", entries));
        return apply(new TPEntriesDB(), data("v1", block));
    }

    /**
     * Flattens a database to name:score strings in fqdn, ipv4, ipv6 order, so equality checks also
     * cover the order of each list.
     */
    private static List<String> names(TPEntriesDB db) {
        List<String> res = new ArrayList<String>();
        for (TPEntry.FQDN e : db.fqdn()) {
            res.add(e.dName + ":" + e.score);
        }
        for (TPEntry.IP e : db.ipv4()) {
            res.add(e.cidr + ":" + e.score);
        }
        for (TPEntry.IP e : db.ipv6()) {
            res.add(e.cidr + ":" + e.score);
        }
        return res;
    }

    @Test
    public void dataAndMetaDataAreParsedAndApplied() throws Exception {
        // The fqdn arguments are name, host flag, type, geo and score. Version v1 adds two names
        // (the second marked as a host), one IPv4 network and one IPv6 network.
        File b1 = TestData.data(tmp.getRoot(), "b1.xml.gz",
                group("fqdn", "add", fqdn("a.example.com", false, 1, 1, 50), fqdn("h.example.org", true, 1, 1, 60)),
                group("ipv4", "add", ip("10.0.0.0/8", 1, 1, 70)),
                group("ipv6", "add", ip("2001:db8::/32", 1, 1, 75)));
        TPEntriesDB db1 = apply(new TPEntriesDB(), data("v1", b1));
        assertEquals(Arrays.asList("a.example.com:50", "h.example.org:60", "10.0.0.0/8:70", "2001:db8::/32:75"),
                names(db1));

        File b2 = TestData.data(tmp.getRoot(), "b2.xml.gz",
                group("fqdn", "update", fqdn("A.Example.com", false, 2, 1, 90)),
                group("fqdn", "remove", fqdn("h.example.org", true, 1, 1, 60)),
                group("ipv4", "remove", ip("10.0.0.0/8", 1, 1, 70)),
                group("ipv6", "add", ip("2001:db8:1::/48", 1, 2, 40)));
        TPData d2 = data("v2", b2);
        TPEntriesDB db2 = apply(db1, d2);
        assertEquals("v2", db2.version);
        assertEquals(Arrays.asList("A.Example.com:90", "2001:db8::/32:75", "2001:db8:1::/48:40"), names(db2));
        // The older database still counts its four entries, so updated builds a new database
        // instead of changing its input.
        assertEquals(4, db1.getCount());

        MetaData meta = MetaDataParser.parse(d2);
        assertEquals("m1", meta.version);
        // Ids follow array position from 1, so geo 2 is DE and type 2 is Phishing.
        assertEquals("DE", meta.geoEntries.getValue(2));
        assertEquals("Phishing", meta.typeEntries.getValue(2));
        // getId finds "Feed" by the lower-case "feed", so the reverse lookup ignores case.
        assertEquals(Integer.valueOf(1), meta.sourceEntries.getId("feed"));
    }

    @Test
    public void xmlConversionFromSeveralThreadsAtOnce() throws Exception {
        // Four threads each run 200 XML round trips, each with its own version string, so any
        // mix-up between concurrent conversions shows up as a version mismatch or an exception.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<Object>> runs = new ArrayList<Future<Object>>();
            for (int t = 0; t < 4; t++) {
                final String version = "v" + t;
                runs.add(threads.submit(new Callable<Object>() {
                    public Object call() throws Exception {
                        for (int i = 0; i < 200; i++) {
                            RequestForm form = new RequestForm();
                            form.setVersion(version + "." + i);
                            String xml = TPXMLContext.toXML(form);
                            assertEquals(version + "." + i, TPXMLContext.fromXML(xml, RequestForm.class).getVersion());
                        }
                        return null;
                    }
                }));
            }
            // get rethrows a worker's failed assertion wrapped in ExecutionException, which fails
            // the test; without these calls a worker failure would pass unnoticed.
            for (Future<Object> run : runs) {
                run.get();
            }
        } finally {
            // shutdownNow interrupts any worker still running when an earlier get has thrown.
            threads.shutdownNow();
        }
    }

    @Test
    public void unknownActionOrWrongRootIsParsingError() throws Exception {
        // The action attribute is "Add" with a capital letter and must be rejected, so action
        // names are matched case-sensitively.
        File bad = TestData.data(tmp.getRoot(), "bad.xml.gz", group("fqdn", "Add", fqdn("a.com", false, 1, 1, 1)));
        try {
            apply(new TPEntriesDB(), data("v", bad));
            fail("unknown action accepted");
        } catch (ParsingError expected) {
        }
        // A well-formed file whose root is dictionary instead of reputationData must also raise
        // ParsingError.
        File root = TestData.gzip(tmp.getRoot(), "root.xml.gz", "<dictionary></dictionary>");
        try {
            DataParser.parse(data("v", root));
            fail("wrong root accepted");
        } catch (ParsingError expected) {
        }
    }

    @Test
    public void findFqdnMatchesParentsAndExactHosts() throws Exception {
        // A non-host entry matches its own name and any subdomain, a host entry matches only its
        // exact name, and both comparisons ignore case.
        TPEntriesDB db = fqdnDb(fqdn("evil.com", false, 1, 1, 90), fqdn("h.bad.org", true, 1, 1, 90),
                fqdn("x.deep.net", false, 1, 1, 90), fqdn("hostonly.net", true, 1, 1, 90));
        assertEquals("evil.com", db.findFQDN("a.b.EVIL.Com").dName);
        assertEquals("evil.com", db.findFQDN("evil.com").dName);
        assertEquals("h.bad.org", db.findFQDN("H.Bad.ORG").dName);
        // x.h.bad.org lies under a host entry, so it does not match; bad.org is the parent of
        // h.bad.org, not a child.
        assertNull(db.findFQDN("x.h.bad.org"));
        assertNull(db.findFQDN("bad.org"));
        assertEquals("x.deep.net", db.findFQDN("y.X.deep.net").dName);
        // deep.net is only the parent of the entry x.deep.net, so it finds nothing.
        assertNull(db.findFQDN("deep.net"));
        assertEquals("hostonly.net", db.findFQDN("hostonly.net").dName);
        assertNull(db.findFQDN("www.hostonly.net"));
        assertNull(db.findFQDN("other.com"));
    }

    @Test
    public void resolvableEntryNamesCodesFromMetaData() throws Exception {
        // No data blocks are given, because only the metadata file is read here.
        TPData d = data("v1");
        MetaData meta = MetaDataParser.parse(d);
        // Type 2 and geo 1 resolve through the metadata to Phishing and US, and source 1 resolves
        // to Feed.
        TPEntry.FQDN entry = fqdnDb(fqdn("evil.com", false, 2, 1, 85)).findFQDN("evil.com");
        TPResolvableActionEntry<TPEntry.FQDN> res =
                new TPResolvableActionEntry<TPEntry.FQDN>(entry, Entry.Action.DROP, meta);
        assertEquals("Phishing", res.getThreatType());
        assertEquals("US", res.getGeoValue());
        assertEquals("Feed", res.getSourceValue());
        String cef = res.getCefExtensions().toString();
        for (String part : new String[] {"entry=evil.com", "action=drop", "threatType=Phishing", "source=Feed",
                "geo=US", "score=85", "created=" + entry.creationDate}) {
            // Padding both strings with spaces makes each key=value match a whole pair, so
            // score=85 cannot match inside a longer value such as score=850.
            assertTrue(cef + " lacks " + part, (" " + cef + " ").contains(" " + part + " "));
        }
    }

    @Test
    public void dbAndMetaDataSerializersReadBackWhatTheyWrite() throws Exception {
        // The entries use differing type and geo codes, so the round trip covers those fields as
        // well.
        TPEntriesDB db = apply(new TPEntriesDB(), data("v1", TestData.data(tmp.getRoot(), "b.xml.gz",
                group("fqdn", "add", fqdn("evil.com", false, 1, 2, 85), fqdn("h.bad.org", true, 2, 1, 60)),
                group("ipv4", "add", ip("10.1.0.0/16", 1, 1, 70)),
                group("ipv6", "add", ip("2001:db8::/32", 2, 2, 75)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TPEntriesDBJsonSerializer().serialize(db, out);
        TPEntriesDB back = new TPEntriesDBJsonSerializer().deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("v1", back.version);
        // Lists compare element by element with equals, so every entry read back must equal the
        // one written.
        assertEquals(db.fqdn(), back.fqdn());
        assertEquals(db.ipv4(), back.ipv4());
        assertEquals(db.ipv6(), back.ipv6());
        // Lookups on the read-back database still respect the host flag, so the flag survives
        // serialization.
        assertNull(back.findFQDN("x.h.bad.org"));
        assertEquals("evil.com", back.findFQDN("www.evil.com").dName);

        MetaData meta = MetaDataParser.parse(data("v1"));
        out = new ByteArrayOutputStream();
        new TPMetaDataJsonSerializer().serialize(meta, out);
        MetaData m = new TPMetaDataJsonSerializer().deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("m1", m.version);
        assertEquals("geo", m.geoEntries.description);
        assertEquals(list(meta.geoEntries), list(m.geoEntries));
        assertEquals(list(meta.typeEntries), list(m.typeEntries));
        assertEquals(list(meta.sourceEntries), list(m.sourceEntries));
    }

    /**
     * Copies an Entries iterable into a list for comparison. The non-empty check stops two empty
     * lists from passing as equal.
     */
    private static List<MetaData.Entry> list(MetaData.Entries entries) {
        List<MetaData.Entry> res = new ArrayList<MetaData.Entry>();
        for (MetaData.Entry e : entries) {
            res.add(e);
        }
        assertFalse(res.isEmpty());
        return res;
    }

    @Test
    public void filtersSerializerReadsBackEveryMatcherKind() throws Exception {
        // Calls every builder option once, so the serialized form must keep each of them.
        TPActionMatcher all = TPActionMatcher.builder().withAction(Entry.Action.DROP).withActive(false)
                .withScore(ScoreMatcher.Relation.GTEQ, 50).withScoreBetween(10, 90).withGeo(1, 2)
                .withThreatType(3).withSource(4, 5).withEntryType(TPEntryType.FQDN, TPEntryType.IPv6).build();
        // No action is set here; the check after reading back shows that it comes out as NOTIFY.
        TPActionMatcher plain = TPActionMatcher.builder().withScore(ScoreMatcher.Relation.LT, 20).build();
        TPFilters filters = new TPFilters(Arrays.asList(new TPFilter("id1", "One", "first", all, plain)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TPFiltersJsonSerializer().serialize(filters, out);
        TPFilters back = new TPFiltersJsonSerializer().deserialize(new ByteArrayInputStream(out.toByteArray()));
        TPFilter f = back.find("id1");
        assertEquals("One", f.getName());
        assertEquals("first", f.getDesc());
        TPActionMatcher m = f.matchingAction.get(0);
        assertFalse(m.active);
        assertSame(Entry.Action.DROP, m.action);
        assertSame(Entry.Action.NOTIFY, f.matchingAction.get(1).action);
        // Six is one matcher for each of the score, score-between, geo, threat type, source and
        // entry type options; action and active add none.
        int n = 0;
        for (TPMatcher ignored : m.matchers()) {
            n++;
        }
        assertEquals(6, n);

        // Serializing the read-back filters must give the same text again, so field order and
        // format stay stable across a round trip.
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        new TPFiltersJsonSerializer().serialize(back, again);
        assertEquals(out.toString("UTF-8"), again.toString("UTF-8"));
        String json = out.toString("UTF-8");
        // These fragments fix the JSON form: lower-case relation, action and entry type names, and
        // number arrays for ranges and code lists.
        for (String part : new String[] {"\"gteq\"", "[10,90]", "[1,2]", "[3]", "[4,5]", "[\"fqdn\",\"ipv6\"]",
                "\"drop\""}) {
            assertTrue(json + " lacks " + part, json.contains(part));
        }
    }

    @Test
    public void tlsSocketFactoryFromClasspathOrFile() throws Exception {
        // A bare store name with a null loader, type and password still yields a factory.
        assertNotNull(TLSUtils.createSocketFactoryFor(null, "tp-trust.jks", null, null));

        // Loading from a null stream creates an empty JKS store, which is then written to a file
        // with a password.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        File file = tmp.newFile("own.jks");
        OutputStream out = new FileOutputStream(file);
        try {
            ks.store(out, "secret".toCharArray());
        } finally {
            out.close();
        }
        // A real file path works even when a class loader is supplied.
        assertNotNull(TLSUtils.createSocketFactoryFor(getClass().getClassLoader(), file.getPath(), "JKS", "secret"));
        // A path to a file that does not exist gives null rather than an exception.
        assertNull(TLSUtils.createSocketFactoryFor(null, new File(tmp.getRoot(), "none.jks").getPath(), null, null));
    }
}

/*
 * Stands in for the reputation feed server, which can't be had: a small HTTP server on 127.0.0.1
 * that answers the key check and the database info request from the files of one folder, and
 * serves those files.
 *
 * Folder layout (versions are dotted numbers, compared part by part as numbers):
 *   full-<version>.xml.gz               the full data at <version>; the newest one is the current
 *                                       data version
 *   update-<from>-<block>.xml.gz        update block number <block> (1, 2, ...) bringing data at
 *                                       version <from> up to the current data version
 *   meta-<version>.xml.gz               the metadata dictionary; the newest one is current
 * Data files are gzip XML with a reputationData root; metadata files gzip XML with a dictionary
 * root. Other files are neither listed nor served.
 *
 * POST /TMC/repSMAuthenticate  always refuses the ActivationForm (ResponseCode 1): no key is ever
 *                              accepted.
 * POST /TMC/repSMDBInfo        answers the RequestForm with a serviceInfo: no data (dataType
 *                              partial, no blocks) when Version is current, the update blocks when
 *                              the folder holds blocks from Version, else the full file; the
 *                              metadata file when MetaVersion is not current. A request without an
 *                              RSKey cookie value gets status 2, a folder without full data status 3.
 * GET /<file name>             serves a file of the layout above.
 *
 * Start: java feed.FeedServer <port> <folder>
 */
package feed;

import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ActivationForm;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ConfirmationResponse;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ObjectFactory;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.RequestForm;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeedServer {

    private static final Logger logger = LoggerFactory.getLogger(FeedServer.class);

    private static final String VERSION = "(\\d+(?:\\.\\d+)*)";
    private static final Pattern FULL = Pattern.compile("full-" + VERSION + "\\.xml\\.gz");
    private static final Pattern UPDATE = Pattern.compile("update-" + VERSION + "-(\\d+)\\.xml\\.gz");
    private static final Pattern META = Pattern.compile("meta-" + VERSION + "\\.xml\\.gz");

    private static final Comparator<String> VERSION_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            String[] pa = a.split("\\.");
            String[] pb = b.split("\\.");
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
                long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
                if (va != vb) {
                    return va < vb ? -1 : 1;
                }
            }
            return 0;
        }
    };

    private final File folder;
    private final HttpServer server;
    private final JAXBContext xml;

    public FeedServer(int port, File folder) throws IOException, JAXBException {
        this.folder = folder;
        this.xml = JAXBContext.newInstance(ObjectFactory.class);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TMC/repSMAuthenticate", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                authenticate(ex);
            }
        });
        server.createContext("/TMC/repSMDBInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dbInfo(ex);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveFile(ex);
            }
        });
    }

    public void start() {
        server.start();
        logger.info("Feed server on http://127.0.0.1:{} serving {}", getPort(), folder.getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authenticate(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            ActivationForm form = (ActivationForm) xml.createUnmarshaller().unmarshal(ex.getRequestBody());
            logger.info("Refusing activation for host {}", form.getHostInfo() == null ? null
                    : form.getHostInfo().getHCID());
            ConfirmationResponse cr = new ConfirmationResponse();
            cr.setResponseCode(1);
            cr.setResponseMsg("Invalid key: this server accepts no key");
            cr.setServiceKey("");
            sendXML(ex, cr);
        } catch (JAXBException e) {
            send(ex, 400, "text/plain", ("Bad ActivationForm: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void dbInfo(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            RequestForm form = (RequestForm) xml.createUnmarshaller().unmarshal(ex.getRequestBody());
            sendXML(ex, serviceInfo(form, rsKey(ex.getRequestHeaders().get("Cookie"))));
        } catch (JAXBException e) {
            send(ex, 400, "text/plain", ("Bad RequestForm: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String rsKey(List<String> cookieHeaders) {
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String[] nv = cookie.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].trim().equals("RSKey") && !nv[1].trim().isEmpty()) {
                        return nv[1].trim();
                    }
                }
            }
        }
        return null;
    }

    private ServiceInfo serviceInfo(RequestForm form, String key) {
        ServiceInfo si = new ServiceInfo();
        if (key == null) {
            si.setStatus(2);
            si.setMessage("No service key (RSKey cookie)");
            return si;
        }
        String current = newest(FULL);
        if (current == null) {
            si.setStatus(3);
            si.setMessage("No data available");
            return si;
        }
        String base = "http://127.0.0.1:" + getPort() + "/";
        si.setStatus(0);
        si.setMessage("OK");
        if (current.equals(form.getVersion())) {
            si.setDataType("partial");
            si.setDataVersion(form.getVersion());
        } else {
            List<File> blocks = updateBlocks(form.getVersion());
            si.setDataVersion(current);
            if (blocks.isEmpty()) {
                File full = new File(folder, "full-" + current + ".xml.gz");
                si.setDataType("full");
                si.setDataPath(base + full.getName());
                si.setDataSize(full.length());
            } else {
                si.setDataType("partial");
                si.setDataBlocks((long) blocks.size());
                for (File block : blocks) {
                    ServiceInfo.DataBlockPath path = new ServiceInfo.DataBlockPath();
                    path.setBlockNumber(blockNumber(block));
                    path.setValue(base + block.getName());
                    si.getDataBlockPath().add(path);
                }
            }
        }
        String meta = newest(META);
        if (meta != null && !meta.equals(form.getMetaVersion())) {
            File metaFile = new File(folder, "meta-" + meta + ".xml.gz");
            si.setMetaVersion(meta);
            si.setMetaPath(base + metaFile.getName());
            si.setMetaSize(metaFile.length());
        }
        logger.info("DBInfo for version {} / meta {}: data {} {}, meta {}", form.getVersion(),
                form.getMetaVersion(), si.getDataType(), si.getDataVersion(), si.getMetaPath());
        return si;
    }

    private String[] names() {
        String[] names = folder.list();
        return names == null ? new String[0] : names;
    }

    private String newest(Pattern pattern) {
        String newest = null;
        for (String name : names()) {
            Matcher m = pattern.matcher(name);
            if (m.matches() && (newest == null || VERSION_ORDER.compare(m.group(1), newest) > 0)) {
                newest = m.group(1);
            }
        }
        return newest;
    }

    private List<File> updateBlocks(String from) {
        List<File> blocks = new ArrayList<>();
        for (String name : names()) {
            Matcher m = UPDATE.matcher(name);
            if (m.matches() && m.group(1).equals(from)) {
                blocks.add(new File(folder, name));
            }
        }
        Collections.sort(blocks, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(blockNumber(a)).compareTo(blockNumber(b));
            }
        });
        return blocks;
    }

    private static long blockNumber(File block) {
        Matcher m = UPDATE.matcher(block.getName());
        m.matches();
        return Long.parseLong(m.group(2));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        boolean known = FULL.matcher(name).matches() || UPDATE.matcher(name).matches()
                || META.matcher(name).matches();
        if (!"GET".equals(ex.getRequestMethod()) || !known || !file.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/gzip", Files.readAllBytes(file.toPath()));
    }

    private void sendXML(HttpExchange ex, Object body) throws IOException, JAXBException {
        StringWriter sw = new StringWriter();
        xml.createMarshaller().marshal(body, sw);
        send(ex, 200, "application/xml", sw.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java feed.FeedServer <port> <folder>");
            System.exit(2);
        }
        new FeedServer(Integer.parseInt(args[0]), new File(args[1])).start();
    }
}

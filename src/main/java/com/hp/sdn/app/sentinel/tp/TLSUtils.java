/*
 * Builds TLS trust from a key store, found as a class-path resource or otherwise as a file,
 * combined with the platform's default trust managers. loadKeyStore opens and reads the store.
 * getTrustManagerFor wraps the store's trust managers, followed by the defaults, in a
 * CompositeTrustManager. createSocketFactoryFor turns that into a socket factory from a TLS
 * context and returns null after logging on any failure. The composite accepts a chain as soon as
 * any one member accepts it, so the given store adds to the default trust rather than replacing
 * it.
 */
package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TLSUtils {
    public static final class CompositeTrustManager implements X509TrustManager {
        private final List<X509TrustManager> managers = new ArrayList<X509TrustManager>();

        /**
         * Keeps only the X509TrustManager members, in input order, and drops the rest without
         * notice; an input with none of them gives a manager that rejects every chain.
         */
        public CompositeTrustManager(List<TrustManager> managers) {
            for (TrustManager manager : managers) {
                if (manager instanceof X509TrustManager)
                    this.managers.add((X509TrustManager) manager);
            }
        }

        /**
         * Tries each member in order and returns at the first that accepts. If all reject, the
         * last member's exception is rethrown; with no members, a new CertificateException is
         * thrown.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException lastEx = null;

            for (X509TrustManager tm : managers) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    lastEx = e;
                }
            }

            throw lastEx == null ? new CertificateException("No trusted certificates found") : lastEx;
        }

        /**
         * Uses the same first-accept rule as the client check, applied to server chains.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException lastEx = null;

            for (X509TrustManager tm : managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    lastEx = e;
                }
            }

            throw lastEx == null ? new CertificateException("No trusted certificates found") : lastEx;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Makes two passes: the first sums the members' issuer counts to size the array, and
            // the second copies each member's issuers in member order, keeping duplicates that
            // appear in more than one member.
            int n = 0;
            for (X509TrustManager tm : managers)
                n += tm.getAcceptedIssuers().length;

            X509Certificate[] res = new X509Certificate[n];

            n = 0;
            for (X509TrustManager tm : managers) {
                for (X509Certificate cert : tm.getAcceptedIssuers()) {
                    res[n] = cert;
                    n++;
                }
            }

            return res;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(TLSUtils.class);

    private TLSUtils() {
        // Prevent instantiation.
    }

    /**
     * Any exception, including a missing store, an unknown type or a wrong password, is logged
     * with the location and turned into a null result, so callers must check for null.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "REC_CATCH_EXCEPTION",
    justification = "Do not want to throw exception and force a caller to handle it separatelly. Returning null should be enough " +
                    "to report error from here")
    public static SSLSocketFactory createSocketFactoryFor(final ClassLoader cl, final String location, final String type, final String password) {
        try {
            TrustManager tm = getTrustManagerFor(cl, location, type, password);

            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those to the provider's defaults;
            // only the trust side is set here.
            sc.init(null, new TrustManager[] { tm }, null);

            return sc.getSocketFactory();
        } catch (Exception e) {
            logger.warn("Error adding trusted store {}", location, e);
        }

        return null;
    }

    public static TrustManager getTrustManagerFor(final ClassLoader cl, final String location, final String type, final String password) throws KeyStoreException,
    NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keystore = loadKeyStore(cl, location, type, password);

        // Uses the platform's default algorithm, initialized with the loaded store, so it trusts
        // the certificate entries in that store.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keystore);

        List<TrustManager> tms = new LinkedList<TrustManager>();
        tms.addAll(Arrays.asList(trustManagerFactory.getTrustManagers()));
        // The defaults are appended after the store's managers, so the composite tries the given
        // store first and falls back to the platform trust.
        tms.addAll(getDefaultTrustManagers());

        return new CompositeTrustManager(tms);
    }

    public static List<TrustManager> getDefaultTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore) null);
        return Arrays.asList(trustManagerFactory.getTrustManagers());
    }

    public static KeyStore loadKeyStore(final ClassLoader cl, final String location, final String type, final String password) throws KeyStoreException,
    NoSuchAlgorithmException, CertificateException, IOException {
        // A null class loader falls back to this class's loader. The location is tried as a
        // resource before it is tried as a file path, so a resource with the same name wins over a
        // file.
        URL url = (cl == null ? TLSUtils.class.getClassLoader() : cl).getResource(location);
        InputStream keystoreStream;

        if (url != null) {
            logger.info("Found key store resource: '{}'", url);
            keystoreStream = url.openStream();
        } else {
            logger.info("Trust store '{}' not found as a resource, try to read from file", location);
            // A missing file throws FileNotFoundException here, before any store is created.
            keystoreStream = new FileInputStream(location);
        }

        try {
            // A null type selects KeyStore.getDefaultType(); a null password loads the store
            // without an integrity check.
            KeyStore keystore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
            keystore.load(keystoreStream, password == null ? null : password.toCharArray());

            return keystore;
        } finally {
            // Closes the stream on both success and failure. The stream is opened before the try,
            // so a failed open leaves nothing to close.
            IOUtils.closeQuietly(keystoreStream);
        }
    }
}

/*
 * Produces HTTP request builders for the TP service, all carrying one SSL socket factory built
 * from the tp-trust.jks store on first use of FactoryHolder. builderWithNoHostnameVerifier also
 * attaches the refusing hostname verifier.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.asynchttp.HttpRequestBuilder;
import com.hp.sdn.app.sentinel.tp.TLSUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public final class TPHttpRequestBuilder {

    public static final class FactoryHolder {
        public static final String TP_KEY_STORE = "tp-trust.jks";
        /**
         * Created during FactoryHolder's class initialization, which the JVM runs once and
         * thread-safely on first access.
         */
        static final FactoryHolder INSTANCE = new FactoryHolder();

        private final SSLSocketFactory sslSocketFactory;

        FactoryHolder() {
            // Loads the trust store by resource name through this class's loader.
            this.sslSocketFactory = TLSUtils.createSocketFactoryFor(
                    this.getClass().getClassLoader(),
                    TP_KEY_STORE, null, null);
        }
    }

    /**
     * Adds no host to those the standard check accepts: a connection consults it only after the
     * certificate failed that check, and it refuses them all.
     */
    static final class NoHostnameVerifier implements HostnameVerifier {
        public static final NoHostnameVerifier INSTANCE = new NoHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return false;
        }
    }

    public static HttpRequestBuilder builder() {
        // A fresh builder on each call; only the socket factory is shared between them.
        return new HttpRequestBuilder().withSSLSocketFactory(FactoryHolder.INSTANCE.sslSocketFactory);
    }

    public static HttpRequestBuilder builderWithNoHostnameVerifier() {
        return builder().withHostnameVerifier(NoHostnameVerifier.INSTANCE);
    }
}

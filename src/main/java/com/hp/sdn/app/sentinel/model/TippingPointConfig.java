/*
 * Holds the TippingPoint feed settings as an immutable value that is read from, and written back
 * to, configuration properties under six fixed keys. The properties constructor fills unset keys
 * with defaults. commitConfig stores all six values and commits them together, so a snapshot
 * round-trips through the properties. Value equality over every field lets callers tell whether
 * the settings changed.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.sdn.app.sentinel.config.ConfigProperties;

import java.util.Objects;

/**
 * An immutable snapshot of the TippingPoint settings held in the configuration properties.
 */
public final class TippingPointConfig {
    /**
     * Property keys, package-private so the reading constructor and commitConfig use the same
     * names.
     */
    static final String KEY = "tippingpoint.key";
    static final String URL = "tippingpoint.url";
    static final String PROXY_SERVER = "tippingpoint.proxy.server";
    static final String PROXY_PORT = "tippingpoint.proxy.port";
    static final String PROXY_ENABLED = "tippingpoint.proxy.enabled";
    static final String CHECK_INTERVAL = "tippingpoint.checkinterval";

    private final String tpKey;
    private final String tpBaseUrl;
    private final String proxyServer;
    private final int proxyPort;
    private final boolean proxyEnabled;
    private final long checkInterval; // seconds

    public TippingPointConfig(String tpKey, String tpBaseUrl, String proxyServer, int proxyPort,
                              boolean proxyEnabled, long checkInterval) {
        this.tpKey = tpKey;
        this.tpBaseUrl = tpBaseUrl;
        this.proxyServer = proxyServer;
        this.proxyPort = proxyPort;
        this.proxyEnabled = proxyEnabled;
        this.checkInterval = checkInterval;
    }

    /**
     * Reads each key with a default when it is unset: empty key, URL and proxy server, port 0,
     * proxy off, and a check interval of 3600 seconds (one hour). The proxy flag is true only when
     * the stored text is "true" ignoring case, so "yes" or "1" read as false.
     */
    public TippingPointConfig(ConfigProperties props) {
        this(props.getString(KEY, ""),
                props.getString(URL, ""),
                props.getString(PROXY_SERVER, ""),
                (int) props.getLong(PROXY_PORT, 0),
                Boolean.parseBoolean(props.getString(PROXY_ENABLED, "false")),
                props.getLong(CHECK_INTERVAL, 3600));
    }

    /**
     * Writes the six values to the properties and commits them.
     */
    public void commitConfig(ConfigProperties props) {
        // Every value is set before the single commit, so the committed properties hold the whole
        // snapshot together.
        props.setProperty(KEY, tpKey);
        props.setProperty(URL, tpBaseUrl);
        props.setProperty(PROXY_SERVER, proxyServer);
        props.setProperty(PROXY_PORT, proxyPort);
        props.setProperty(PROXY_ENABLED, String.valueOf(proxyEnabled));
        props.setProperty(CHECK_INTERVAL, checkInterval);
        props.commit();
    }

    public String getTpKey() {
        return tpKey;
    }

    public String getTpBaseUrl() {
        return tpBaseUrl;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all six fields; the key and text fields go through Objects.equals, so a null
        // field equals only null.
        if (this == o)
            return true;
        if (!(o instanceof TippingPointConfig))
            return false;
        TippingPointConfig c = (TippingPointConfig) o;
        return proxyPort == c.proxyPort && proxyEnabled == c.proxyEnabled && checkInterval == c.checkInterval
                && Objects.equals(tpKey, c.tpKey) && Objects.equals(tpBaseUrl, c.tpBaseUrl)
                && Objects.equals(proxyServer, c.proxyServer);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal snapshots hash alike.
        return Objects.hash(tpKey, tpBaseUrl, proxyServer, proxyPort, proxyEnabled, checkInterval);
    }

    @Override
    public String toString() {
        // Shows only whether the key is set and never its text, so logging a snapshot does not
        // print the key.
        return "TippingPointConfig{key=" + (tpKey == null || tpKey.isEmpty() ? "not set" : "set")
                + ", url=" + tpBaseUrl + ", proxyServer=" + proxyServer + ", proxyPort=" + proxyPort
                + ", proxyEnabled=" + proxyEnabled + ", checkInterval=" + checkInterval + "}";
    }
}

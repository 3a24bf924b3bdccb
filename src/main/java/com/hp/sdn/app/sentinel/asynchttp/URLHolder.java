package com.hp.sdn.app.sentinel.asynchttp;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Keeps a URL string and parses it only when asked, so a malformed URL shows up where it is used.
 */
public final class URLHolder {
    private final String url;

    private URLHolder(String url) {
        this.url = url;
    }

    public static URLHolder create(String url) {
        return new URLHolder(url);
    }

    public URL getURL() throws MalformedURLException {
        return new URL(url);
    }

    @Override
    public String toString() {
        return url;
    }
}

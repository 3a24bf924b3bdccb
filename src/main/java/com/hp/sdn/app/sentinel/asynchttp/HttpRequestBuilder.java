package com.hp.sdn.app.sentinel.asynchttp;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Collects the parts of one request. Timeouts are in milliseconds; 0 means no limit.
 */
public final class HttpRequestBuilder {
    SSLSocketFactory sslSocketFactory;
    HostnameVerifier hostnameVerifier;
    URLHolder url;
    String method = "GET";
    String content;
    String contentType;
    final StringBuilder cookies = new StringBuilder();
    int connectTimeout;
    int readTimeout;

    /**
     * A null factory keeps the JVM default; the factory is used for https connections only.
     */
    public HttpRequestBuilder withSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    public HttpRequestBuilder withHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    /**
     * The string is parsed when the request runs; a malformed one fails the request's future.
     */
    public HttpRequestBuilder withURL(String url) {
        this.url = URLHolder.create(url);
        return this;
    }

    public HttpRequestBuilder withURL(URL url) {
        this.url = URLHolder.create(url.toExternalForm());
        return this;
    }

    public HttpRequestBuilder withMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * The body is sent as UTF-8 with the given Content-Type.
     */
    public HttpRequestBuilder withContent(String content, String contentType) {
        this.content = content;
        this.contentType = contentType;
        return this;
    }

    /**
     * A cookie without a value is not sent.
     */
    public HttpRequestBuilder withCookie(String name, String value) {
        if (value == null) {
            return this;
        }
        if (cookies.length() > 0) {
            cookies.append("; ");
        }
        cookies.append(name).append('=').append(value);
        return this;
    }

    public HttpRequestBuilder withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpRequestBuilder withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpRequest build() {
        return new HttpRequest(this);
    }
}

/*
 * Runs one HTTP request on a caller-supplied executor and reports the outcome through a Future.
 * Both public methods call connect(), which opens the connection and applies the TLS settings,
 * timeouts, method, cookies and optional UTF-8 body. connect() then rejects any status outside 200
 * to 299, disconnecting first. getSuccessString reads the whole body and disconnects in every
 * case, while getSuccessResponse leaves the connection open and hands the body stream to the
 * caller, who must close it. All fields are fixed at construction, and each call opens its own
 * connection.
 */
package com.hp.sdn.app.sentinel.asynchttp;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.data.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTP request, run on the given executor. Only a 2xx answer succeeds; any other status or a
 * transport error fails the future with an IOException.
 */
public final class HttpRequest {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;
    private final URLHolder url;
    private final String method;
    private final String content;
    private final String contentType;
    private final String cookies;
    private final int connectTimeout;
    private final int readTimeout;

    HttpRequest(HttpRequestBuilder b) {
        this.sslSocketFactory = b.sslSocketFactory;
        this.hostnameVerifier = b.hostnameVerifier;
        this.url = b.url;
        this.method = b.method;
        this.content = b.content;
        this.contentType = b.contentType;
        // The cookie builder is turned into one header value here, e.g. "a=1; b=2"; an empty
        // string means no Cookie header is sent.
        this.cookies = b.cookies.toString();
        this.connectTimeout = b.connectTimeout;
        this.readTimeout = b.readTimeout;
    }

    /**
     * Reads the whole body as a string, in the charset the Content-Type names (UTF-8 if none).
     */
    public Future<HttpResponseWithContent<String>> getSuccessString(ExecutorService executor) {
        final Future<HttpResponseWithContent<String>> future = new Future<HttpResponseWithContent<String>>();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Result<HttpResponseWithContent<String>> res;
                HttpURLConnection conn = null;
                try {
                    // connect() has already disconnected on its own failures; the finally below
                    // covers failures that happen after it returns.
                    conn = connect();
                    InputStream in = conn.getInputStream();
                    try {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        // Every byte is collected before decoding, so a multi-byte character split
                        // across two chunks is still decoded whole.
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = in.read(chunk)) >= 0) {
                            buf.write(chunk, 0, n);
                        }
                        // An unknown charset name makes Charset.forName throw, and the catch below
                        // turns that into a failed future.
                        String body = new String(buf.toByteArray(), charsetOf(conn.getContentType()));
                        res = Result.success(new HttpResponseWithContent<String>(body));
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Any exception, including the non-2xx status thrown by connect(), ends as a
                    // failure result instead of escaping the executor task.
                    res = Result.failure(e);
                } finally {
                    if (conn != null) {
                        // The body has been fully read and closed by now, so the connection is
                        // released on success and on failure alike.
                        conn.disconnect();
                    }
                }
                // Completion happens on the executor thread, so callbacks added before this point
                // run there.
                future.complete(res);
            }
        });
        return future;
    }

    /**
     * Gives the body as an open stream; whoever takes it must close it.
     */
    public Future<HttpResponse> getSuccessResponse(ExecutorService executor) {
        final Future<HttpResponse> future = new Future<HttpResponse>();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Result<HttpResponse> res;
                HttpURLConnection conn = null;
                try {
                    conn = connect();
                    // On success the connection stays open, because the stream inside HttpResponse
                    // is the caller's to read and close.
                    res = Result.success(new HttpResponse(conn.getInputStream()));
                } catch (Exception e) {
                    // conn is non-null only when connect() returned and getInputStream then
                    // failed, since connect() disconnects on its own failures.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    res = Result.failure(e);
                }
                future.complete(res);
            }
        });
        return future;
    }

    /**
     * Sends the request and checks for a 2xx status; the returned connection is ready to read.
     */
    private HttpURLConnection connect() throws IOException {
        URL u = url.getURL();
        URLConnection uc = u.openConnection();
        // A URL with a non-HTTP scheme, such as file:, is refused here before any request is made.
        if (!(uc instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + u);
        }
        HttpURLConnection conn = (HttpURLConnection) uc;
        try {
            // The TLS overrides apply only to https connections; a null factory or verifier leaves
            // the connection's defaults in place.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                if (sslSocketFactory != null) {
                    https.setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    https.setHostnameVerifier(hostnameVerifier);
                }
            }
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            if (!cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            logger.debug("HTTP {} {}", method, u);
            if (content != null) {
                // The body is encoded once so the exact byte count can go to fixed-length
                // streaming; e.g. "é" counts as two bytes.
                byte[] body = content.getBytes(UTF8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request, if the body did not already send it, and waits
            // for the status line.
            int status = conn.getResponseCode();
            logger.debug("HTTP {} {} answered {}", method, u, status);
            // Accepts 200 to 299 inclusive; e.g. 204 passes, while 302 and 404 throw.
            if ((status < 200) || (status > 299)) {
                throw new IOException("HTTP status " + status + " from " + u);
            }
            return conn;
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } catch (RuntimeException e) {
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Looks case-insensitively for a charset= parameter. For example, "text/plain;
     * Charset=\"ISO-8859-1\"" gives ISO-8859-1 once the value is trimmed and its quotes are
     * removed. A null Content-Type, or one without that parameter, gives UTF-8.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    return Charset.forName(p.substring(8).trim().replace("\"", ""));
                }
            }
        }
        return UTF8;
    }
}

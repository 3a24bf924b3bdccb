/*
 * Downloads a URL with GET into a given file, asynchronously. On a successful response, receive
 * streams the content chunks into the file through ByteChunkWriter. The stream is closed once the
 * write finishes, whether it succeeded or not, and the future then yields the destination file. As
 * a Func1 over Void it can be chained after another future. The static receive serves one-off
 * downloads, and getFileName takes the last segment of a URL path.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.asynchttp.ByteChunkWriter;
import com.hp.sdn.app.sentinel.asynchttp.HttpResponse;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TPFileReceiver implements Func1<Void, Future<File>> {

    private static final Logger logger = LoggerFactory.getLogger(TPFileReceiver.class);

    private final ExecutorService executor;
    private final URL url;
    private final File file;

    public TPFileReceiver(ExecutorService executor, URL url, File file) {
        super();
        this.executor = executor;
        this.url = url;
        this.file = file;
    }

    @Override
    public Future<File> apply(Void ignored) {
        return receive();
    }

    /**
     * A failure to open the file is thrown inside the flatMap function and so becomes the outcome
     * of the returned future, as the annotation's justification says.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DE_MIGHT_IGNORE", justification = "Exception is not ignored but returned as result of Future")
    public Future<File> receive() {
        logger.debug("Requesting data file: {}", url);
        return TPHttpRequestBuilder
                .builder()
                .withURL(url)
                .withMethod("GET").build()
                    .getSuccessResponse(executor)
                        .flatMap(new Func1<HttpResponse, Future<Void>>() {
                            @Override
                            public Future<Void> apply(HttpResponse resp) throws IOException {
                                // The file is opened, and so truncated, only after a successful
                                // response, so a failed request leaves any existing file
                                // untouched.
                                final FileOutputStream out = new FileOutputStream(file);
                                Future<Void> res = ByteChunkWriter.write(out, resp.getContent());
                                // Result covers both success and failure, so the stream is closed
                                // in either case and the file handle is not left open.
                                res.onComplete(new Proc1<Result<Void>>() {
                                    @Override
                                    public void call(Result<Void> r) {
                                        IOUtils.closeQuietly(out);
                                    }
                                });
                                return res;
                            }
                        })
                        .map(new Func1<Void, File>() {
                            @Override
                            public File apply(Void r) {
                                return file;
                            }
                        });
    }

    public static Future<File> receive(ExecutorService executor, URL url, File destFile) {
        return new TPFileReceiver(executor, url, destFile).receive();
    }

    /**
     * For the path /data/block_3.gz this returns block_3.gz; a path ending in '/' gives an empty
     * name, and a path with no slash is returned whole.
     */
    public static String getFileName(URL url) {
        String path = url.getPath();
        if (path != null) {
            int pos = path.lastIndexOf('/');
            if (pos >= 0) {
                return path.substring(pos + 1);
            }
        }
        return path;
    }

}

/*
 * Downloads a single data block into a base directory and tags the resulting file with its block
 * number. Because it is an AbstractFunc0 that yields a future, DataReceiver can pass it to flatMap
 * and run block downloads one after another. The URL string is parsed only when receive runs, so a
 * malformed URL shows up as a failed future and not as a constructor exception.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.asynchttp.URLHolder;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.AbstractFunc0;
import com.hp.sdn.app.sentinel.data.Func1;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

public final class DataBlockReceiver extends AbstractFunc0<Future<DataBlock>> {

    private final ExecutorService executor;
    private final URLHolder url;
    private final Path baseDir;
    private final long blockNum;

    private DataBlockReceiver(ExecutorService executor, Path baseDir, URLHolder url, long blockNum) {
        this.executor = executor;
        this.baseDir = baseDir;
        this.url = url;
        this.blockNum = blockNum;
    }

    /**
     * Wraps the string in URLHolder; its validity is checked later by getURL inside receive.
     */
    DataBlockReceiver(ExecutorService executor, Path baseDir, String url, long blockNum) {
        this(executor, baseDir, URLHolder.create(url), blockNum);
    }

    @Override
    public Future<DataBlock> apply() {
        return receive();
    }

    public Future<DataBlock> receive() {
        final URL myURL;
        try {
            // A MalformedURLException here is returned as a failed future, keeping error handling
            // in the future chain.
            myURL = url.getURL();
        } catch (MalformedURLException e) {
            return Futures.failure(e);
        }
        // The local file name comes from TPFileReceiver.getFileName applied to the URL and is
        // placed directly in baseDir.
        File blockFile = baseDir.resolve(TPFileReceiver.getFileName(myURL)).toFile();
        return TPFileReceiver.receive(executor, myURL, blockFile).map(new Func1<File, DataBlock>() {

            @Override
            public DataBlock apply(File receivedFile) {

                // The block number comes from this receiver's field, not from anything in the
                // downloaded file.
                return new DataBlock(DataBlockReceiver.this.blockNum, receivedFile);
            }

        });
    }

    public static Future<DataBlock> receive(ExecutorService executor, Path baseDir, String urlStr, long blockNum) {
        return new DataBlockReceiver(executor, baseDir, urlStr, blockNum).receive();
    }

}

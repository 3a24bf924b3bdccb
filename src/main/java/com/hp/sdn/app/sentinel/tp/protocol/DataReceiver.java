/*
 * Acts as the last stage of an update. It takes the service info with its temporary directory,
 * checks the reported status, and downloads either one full data file or a series of data blocks.
 * It then downloads the meta file if needed and packs everything into TPData. Blocks are fetched
 * strictly one after another by chaining flatMap onto a single future, with each block appended to
 * a shared list that becomes the result once the chain completes. The meta download is skipped
 * when no meta path is given or when the server's meta version equals the caller's current one.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.concurrency.CompletedFuture;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.AbstractFunc0;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ServiceInfo;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataReceiver implements Func1<TPInfo, Future<TPData>> {

    private static final Logger logger = LoggerFactory.getLogger(DataReceiver.class);

    private final ExecutorService executor;
    private final String currentMetaVersion;

    public DataReceiver(ExecutorService executor, String currentMetaVersion) {
        this.executor = executor;
        this.currentMetaVersion = currentMetaVersion;
    }

    /**
     * Starts from an already completed future, and each loop pass appends a download step, so
     * block N+1 is requested only after block N has been added. The list therefore follows the
     * order of dataBlockPaths. With an empty dataBlockPaths, the result is an empty list.
     */
    private Future<List<DataBlock>> getDataBlocks(Path baseDir, List<ServiceInfo.DataBlockPath> dataBlockPaths) {
        final List<DataBlock> receivedBlocks = new ArrayList<>(dataBlockPaths.size());
        Future<Void> future = CompletedFuture.success(null);
        for (final ServiceInfo.DataBlockPath dataBlock : dataBlockPaths) {
            future = future
                    .flatMap(new DataBlockReceiver(executor, baseDir, dataBlock.getValue(), dataBlock
                            .getBlockNumber())).map(new Proc1<DataBlock>() {

                        @Override
                        @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                        public void call(DataBlock block) {
                            receivedBlocks.add(block);
                        }

                    });
        }
        return future.map(new AbstractFunc0<List<DataBlock>>() {

            @Override
            @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public List<DataBlock> apply() {
                return receivedBlocks;
            }

        });

    }

    private Future<List<DataBlock>> getFullData(Path baseDir, String url) {
        // A single full-data file is recorded as block 0 and wrapped in a one-element list, so
        // TPData always receives a list of blocks.
        return DataBlockReceiver.receive(executor, baseDir, url, 0).map(new Func1<DataBlock, List<DataBlock>>() {

            @Override
            @SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public List<DataBlock> apply(DataBlock block) {
                return Collections.singletonList(block);
            }

        });
    }

    @Override
    public Future<TPData> apply(final TPInfo info) throws Exception {
        // A nonzero status stops the update before any download, carrying the server's status and
        // message.
        if (info.serviceInfo.getStatus() != 0) {
            throw new TPProtocolError(info.serviceInfo.getStatus(), info.serviceInfo.getMessage());
        }

        final String version = info.serviceInfo.getDataVersion();
        final String metaVersion = info.serviceInfo.getMetaVersion();
        final String dataPath = info.serviceInfo.getDataPath();
        final List<ServiceInfo.DataBlockPath> dataBlockPaths = info.serviceInfo.getDataBlockPath();
        final String metaPath = info.serviceInfo.getMetaPath();
        // The comparison ignores case, so "full" and "FULL" both mark a full database; any other
        // value marks it as not full.
        final boolean fullDB = info.serviceInfo.getDataType().equalsIgnoreCase("full");

        Future<List<DataBlock>> futureBlocks;
        // A non-empty dataPath takes precedence, and any block paths are then ignored.
        if (dataPath == null || dataPath.isEmpty()) {
            futureBlocks = getDataBlocks(info.baseDir, dataBlockPaths);
        } else {
            futureBlocks = getFullData(info.baseDir, dataPath);
        }

        return futureBlocks.flatMap(new Func1<List<DataBlock>, Future<TPData>>() {

            @Override
            public Future<TPData> apply(final List<DataBlock> receivedBlocks) throws Exception {
                // Example: with currentMetaVersion "5" and a server metaVersion of "5", the meta
                // file is not fetched and TPData gets null for the meta version and file. With a
                // server metaVersion of "6" and a meta path given, the file is downloaded.
                if (metaPath == null || metaPath.isEmpty() || metaVersion.equals(currentMetaVersion)) {
                    return Futures.<TPData> success(TPData.create(info.baseDir, fullDB, version, receivedBlocks, null,
                            null));
                }
                // A malformed metaPath throws MalformedURLException from this apply after the
                // blocks have already been downloaded.
                final URL url = new URL(metaPath);
                // The meta file goes into the same directory as the data blocks, named by
                // TPFileReceiver.getFileName.
                File metaFile = info.baseDir.resolve(TPFileReceiver.getFileName(url)).toFile();
                logger.debug("Downloading TippingPoint meta data from {}", url);
                return TPFileReceiver.receive(executor, url, metaFile).map(new Func1<File, TPData>() {

                    @Override
                    public TPData apply(File metaFile) {
                        return TPData.create(info.baseDir, fullDB, version, receivedBlocks, metaVersion, metaFile);
                    }

                });
            }

        });

    }

}

/*
 * Loads and saves one serialized value in a file, doing the I/O on a given executor and reporting
 * through Futures. load() and save() wrap read() and saveSync(), turning any exception into a
 * failed future. saveSync writes a temporary file in the same directory, closes it and atomically
 * moves it over the target. read() gives null for a missing file, and compression is chosen once
 * from the file name.
 */
package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps one value in a file, gzip-compressed when the name ends in ".gz". A save writes a temporary
 * file and moves it over the old one, so a reader never sees half a file.
 */
public class FileConfigStore<T> implements AsyncConfigStore<T> {
    private final File file;
    private final Serializer<T> serializer;
    private final ExecutorService executor;
    private final boolean gzip;

    public FileConfigStore(File file, Serializer<T> serializer, ExecutorService executor) {
        this.file = file;
        this.serializer = serializer;
        this.executor = executor;
        // The format is decided at construction, so this store always reads and writes the same
        // format.
        this.gzip = file.getName().endsWith(".gz");
    }

    /**
     * Reads on the executor; gives null when the file does not exist.
     */
    @Override
    public Future<T> load() {
        final Future<T> future = new Future<T>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing file completes successfully with null, not with a failure.
                    future.complete(Result.success(read()));
                } catch (Exception e) {
                    future.complete(Result.<T>failure(e));
                }
            }
        });
        return future;
    }

    @Override
    public Future<Void> save(final T value) {
        final Future<Void> future = new Future<Void>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveSync(value);
                    future.complete(Result.<Void>success(null));
                } catch (Exception e) {
                    future.complete(Result.<Void>failure(e));
                }
            }
        });
        return future;
    }

    @Override
    public void saveSync(T value) throws Exception {
        // The temporary file is created beside the target so both sit on one file system, which
        // ATOMIC_MOVE needs.
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
            if (gzip)
                out = new GZIPOutputStream(out);
            try {
                serializer.serialize(value, out);
            } finally {
                // Closing before the move makes sure every byte, including the gzip trailer, is
                // written to the temporary file before it replaces the target.
                out.close();
            }
            // If the move fails, the old file stays as it was and the exception reaches the
            // caller.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what is left by a failed write or move.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private T read() throws IOException {
        if (!file.exists())
            return null;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // The wrap happens inside the try, so the file stream is still closed if the gzip
            // header cannot be read.
            if (gzip)
                in = new GZIPInputStream(in);
            return serializer.deserialize(in);
        } finally {
            in.close();
        }
    }
}

package com.hp.sdn.app.sentinel.utils;

import java.io.File;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Deletes a file, or a directory with everything under it. Symbolic links are deleted, not
     * followed.
     */
    public static void deleteRecursivly(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursivly(child);
            }
        }
        if (!file.delete() && file.exists())
            logger.warn("Could not delete {}", file);
    }
}

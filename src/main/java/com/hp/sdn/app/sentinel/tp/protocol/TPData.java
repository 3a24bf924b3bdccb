/*
 * Describes one received data set: its base directory, the fullData flag, the data block files
 * ordered by block number, and the metadata file with its version. removeAllData deletes the whole
 * base directory. finalize also calls removeAllData, so the directory is removed when the object
 * is collected, provided finalization runs.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TPData {

    public final Path baseDir;
    public final boolean fullData;
    public final String version;
    public final List<File> dataBlockFiles;
    public final String metaVersion;
    public final File metaDataFile;

    /**
     * Stores the list as given, without sorting or copying; create is the path that sorts the
     * blocks.
     */
    public TPData(Path baseDir, boolean fullData, String version, List<File> dataBlocks, String metaVersion,
            File metaData) {
        this.baseDir = baseDir;
        this.fullData = fullData;
        this.version = version;
        this.dataBlockFiles = dataBlocks;
        this.metaVersion = metaVersion;
        this.metaDataFile = metaData;
    }

    public static TPData create(Path baseDir, boolean fullData, String version,
            List<DataBlock> dataBlocks, String metaVersion, File metaData) {
        return new TPData(baseDir, fullData, version, transformToFileList(dataBlocks), metaVersion, metaData);
    }

    /**
     * Sorts a copy so the caller's list keeps its order. Blocks are ordered ascending by
     * blockNumber: blocks numbered 3, 1, 2 yield their files in the order 1, 2, 3.
     */
    private static List<File> transformToFileList(List<DataBlock> blocks) {
        List<DataBlock> tmp = new ArrayList<>(blocks);
        Collections.sort(tmp, new Comparator<DataBlock>() {
            @Override
            public int compare(DataBlock o1, DataBlock o2) {
                return o1.blockNumber.compareTo(o2.blockNumber);
            }
        });
        List<File> files = new ArrayList<>(tmp.size());
        for (DataBlock block : tmp) {
            files.add(block.file);
        }
        return files;
    }

    public void removeAllData() {
        // Without a base directory there is nothing on disk to remove.
        if (this.baseDir != null) {
            FileUtils.deleteRecursivly(this.baseDir.toFile());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        removeAllData();
    }

    @Override
    public String toString() {
        return "TPData [baseDir=" + baseDir + ", version=" + version + ", metaVersion=" + metaVersion + ", fullData="
                + fullData + ", dataBlocks=" + dataBlockFiles + ", metaData=" + metaDataFile + "]";
    }

}

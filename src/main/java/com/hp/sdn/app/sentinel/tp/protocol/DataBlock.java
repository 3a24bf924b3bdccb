/*
 * Holds a downloaded data file together with the block number it was requested under.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import java.io.File;

final class DataBlock {

    public final Long blockNumber;
    public final File file;

    public DataBlock(Long blockNumber, File file) {
        this.blockNumber = blockNumber;
        this.file = file;
    }

}

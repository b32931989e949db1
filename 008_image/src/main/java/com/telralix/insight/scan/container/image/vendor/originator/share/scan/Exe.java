package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * An executable file read by virtual address.
 */
public interface Exe extends Closeable {

    /**
     * Up to size bytes at the virtual address addr.
     */
    byte[] readData(long addr, long size) throws IOException;

    /**
     * The virtual address where the data of the executable starts.
     */
    long dataStart();
}

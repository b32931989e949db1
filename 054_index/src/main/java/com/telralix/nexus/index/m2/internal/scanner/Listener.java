package com.telralix.nexus.index.m2.internal.scanner;

import java.io.File;

/**
 * Listens for files encountered during a scan.
 */
public interface Listener
{
    /**
     * Called during a scan to indicate that a file has been found.
     * 
     * @param file The current file.
     */
    void onFile( File file );
}

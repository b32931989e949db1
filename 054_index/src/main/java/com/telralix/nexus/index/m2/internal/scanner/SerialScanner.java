package com.telralix.nexus.index.m2.internal.scanner;

import java.io.File;

/**
 * A scanner that encounters all files in a directory and its subdirectories, descending into each subdirectory as
 * soon as it is met.
 */
public class SerialScanner
{
    /**
     * Scans the files of the specified directory and its subdirectories.
     * 
     * @param file The directory to scan, may not be {@code null}.
     * @param listener The listener to notify about encountered files, may not be {@code null}.
     */
    public <T> void scan( final File file, final Listener listener )
    {
        recurse( file, listener );
    }

    /**
     * Depth-first: each subdirectory is scanned fully before its next sibling. The order within a
     * directory follows listFiles and is not fixed.
     */
    private <T> void recurse( final File file, final Listener listener )
    {
        // This is null when the file is not a directory or cannot be read, so passing a plain file
        // reports nothing.
        final File[] files = file.listFiles();

        // unreadable directories are skipped
        if ( files == null )
        {
            return;
        }

        for (final File f : files) {

            if ( f.isDirectory() )
            {
                recurse( f, listener );
            }
            else
            {
                listener.onFile( f );
            }
        }

    }
}

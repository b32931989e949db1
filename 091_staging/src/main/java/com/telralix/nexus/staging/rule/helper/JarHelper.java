/*
 * Static helpers for a jar stored in a repository. One tests whether the jar is present in local
 * storage; the other opens it and looks for a class file entry.
 */
package com.telralix.nexus.staging.rule.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class JarHelper
{
    public static boolean hasJar( Repository repository, String jarPath )
        throws LocalStorageException
    {
        // Asks the repository's local storage directly; a storage failure surfaces as
        // LocalStorageException.
        return repository.getLocalStorage().containsItem( repository, new ResourceStoreRequest( jarPath, true ) );
    }

    public static boolean hasJavaClass( Repository repository, String jarPath )
        throws IOException,
            AccessDeniedException,
            ItemNotFoundException,
            IllegalOperationException
    {
        // The cast throws ClassCastException if the path names an item that is not a file.
        StorageFileItem jarItem = (StorageFileItem) repository.retrieveItem( new ResourceStoreRequest( jarPath ) );

        InputStream content = jarItem.getInputStream();
        JarInputStream is;
        try
        {
            is = new JarInputStream( content );
        }
        catch ( IOException | RuntimeException e )
        {
            // A corrupt or truncated header fails here, before the jar stream owns the content.
            content.close();
            throw e;
        }

        try
        {
            JarEntry entry;

            // Stops at the first entry ending in .class; a jar holding only resources, or no
            // entries at all, yields false after a full scan.
            while ( ( entry = is.getNextJarEntry() ) != null )
            {
                if ( entry.getName().endsWith( ".class" ) )
                {
                    return true;
                }
            }

            return false;
        }
        finally
        {
            // Closing the jar stream also closes the content stream it wraps.
            is.close();
        }
    }
}

/*
 * Selects storage items for a repository walk, leaving out Maven metadata and checksum files. It
 * also stops the walk from descending into any collection whose path begins with "/.", so "/.meta"
 * and everything under it is skipped while "/a/.b" is still entered.
 */
package com.telralix.nexus.staging.email;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

public class EmailWalkerFilter
    implements WalkerFilter
{
    public boolean shouldProcess( WalkerContext ctx, StorageItem item )
    {
        if ( M2ArtifactRecognizer.isMetadata( item.getPath() ) )
        {
            return false;
        }
        else if ( M2ArtifactRecognizer.isChecksum( item.getPath() ) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean shouldProcessRecursively( WalkerContext ctx, StorageCollectionItem coll )
    {
        if ( coll.getPath().startsWith( "/." ) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}

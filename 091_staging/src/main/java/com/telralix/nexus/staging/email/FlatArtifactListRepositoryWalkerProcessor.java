/*
 * Walker processor that wraps each visited file item whose content is not generated in a
 * StagingArtifactItem and appends it to a list, in visit order. The caller reads that list through
 * the getter once the walk is done.
 */
package com.telralix.nexus.staging.email;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * A simple processor that gather repository items into a flat list
 */
public class FlatArtifactListRepositoryWalkerProcessor
    extends AbstractFileWalkerProcessor
{

    /**
     * The getter returns this live list, not a copy.
     */
    final ArrayList<StagingArtifactItem> artifacts = new ArrayList<StagingArtifactItem>();

    @Override
    protected void processFileItem( WalkerContext context, StorageFileItem item )
        throws Exception
    {
        // Generated content is left out, so the list holds stored files alone.
        if ( !item.isContentGenerated() )
        {
            StagingArtifactItem artifact = new StagingArtifactItem( item );
            artifacts.add( artifact );
        }
    }

    public List<StagingArtifactItem> getArtifacts()
    {
        return artifacts;
    }
}

/*
 * Collects one StagingArtifactItem snapshot for each non-generated file item the walker visits, in
 * visiting order. The caller reads the list with getArtifacts after the walk.
 */
package com.telralix.nexus.staging.task.processor;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * A simple "Walker processor" to gather list of artifacts.
 */
public class FlatArtifactListRepositoryWalkerProcessor
    extends AbstractFileWalkerProcessor
{
    final ArrayList<StagingArtifactItem> artifacts = new ArrayList<StagingArtifactItem>();

    @Override
    protected void processFileItem( final WalkerContext context, final StorageFileItem item )
        throws Exception
    {
        // Because generated items are filtered out here, every snapshot in this list is built from
        // real content and may carry a SHA-1 value.
        if ( item.isContentGenerated() )
        {
            // ignore
            return;
        }

        final StagingArtifactItem artifact = new StagingArtifactItem( item );
        artifacts.add( artifact );
    }

    public List<StagingArtifactItem> getArtifacts()
    {
        // This returns the live internal list rather than a copy, so any further walking with this
        // processor keeps appending to what callers already hold.
        return artifacts;
    }
}

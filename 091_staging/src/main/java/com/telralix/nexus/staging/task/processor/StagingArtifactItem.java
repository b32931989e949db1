/*
 * Fixes a file item's name, repository id, path and SHA-1 attribute at construction, so later
 * changes to the item do not show through. A null item is rejected before any field is read.
 */
package com.telralix.nexus.staging.task.processor;

import org.sonatype.appcontext.internal.Preconditions;
import org.sonatype.nexus.proxy.item.StorageFileItem;

/**
 * Snapshot of a {@link StorageFileItem}, carrying its "digest.sha1" attribute as the {@link #getSha1Hash()}
 * return value.
 */
public class StagingArtifactItem
{
    private final String name;

    private final String repositoryId;

    private final String path;

    private final String sha1Hash;

    public StagingArtifactItem( final StorageFileItem item )
    {
        Preconditions.checkNotNull( item );
        this.name = item.getName();
        this.repositoryId = item.getRepositoryId();
        this.path = item.getPath();
        // Generated content always gets a null hash, and a non-generated item without a
        // "digest.sha1" attribute also ends up with null, so callers must handle a missing hash.
        if ( !item.isContentGenerated() )
        {
            this.sha1Hash = item.getRepositoryItemAttributes().get( "digest.sha1" );
        }
        else
        {
            this.sha1Hash = null;
        }
    }

    public String getName()
    {
        return name;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public String getPath()
    {
        return path;
    }

    public String getSha1Hash()
    {
        return sha1Hash;
    }
}

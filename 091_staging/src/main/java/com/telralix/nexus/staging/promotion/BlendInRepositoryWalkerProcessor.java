/*
 * Walker processor that copies each visited non-generated file into a target repository, first
 * stamping the given user properties onto the item's attributes. For a Maven target it skips
 * metadata files. After storing a file whose path maps to a GAV, it also deploys that file through
 * the metadata manager. Other targets get a plain store.
 */
package com.telralix.nexus.staging.promotion;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.ArtifactStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

public class BlendInRepositoryWalkerProcessor
    extends AbstractFileWalkerProcessor
{
    private final Repository targetRepository;
    
    private final Map<String, String> userProperties;
    
    public BlendInRepositoryWalkerProcessor( Repository repository, Map<String, String> userProperties )
    {
        this.targetRepository = repository;
        // The map is a private copy, so later changes to the caller's map do not reach the walk. A
        // null or empty argument leaves the copy empty, and the attribute putAll below then adds
        // nothing.
        this.userProperties = new HashMap<String, String>();
        if ( userProperties != null && !userProperties.isEmpty() )
        {
            this.userProperties.putAll( userProperties );
        }
    }

    @Override
    protected void processFileItem( WalkerContext context, StorageFileItem item )
        throws Exception
    {
        if ( !item.isContentGenerated() )
        {
            // Propagate user properties
            item.getRepositoryItemAttributes().putAll( userProperties );
            // If this is a Maven repo target, do more...
            if ( targetRepository.getRepositoryKind().isFacetAvailable( MavenRepository.class ) )
            {
                MavenRepository mr = targetRepository.adaptToFacet( MavenRepository.class );
                // If metadata, simply skip it
                // it will be recalculated, we are sure about that
                if ( mr.isMavenMetadata( item ) )
                {
                    return;
                }
                // else copy the file, and deploy the copied
                targetRepository.storeItem( false, item );
                // then deploy it
                Gav gav = mr.getGavCalculator().pathToGav( item.getPath() );

                // A path that the GAV calculator cannot map gives null; that file stays stored but
                // gets no deploy.
                if ( gav != null )
                {
                    ArtifactStoreRequest req = new ArtifactStoreRequest( mr, gav, true );
                    mr.getMetadataManager().deployArtifact( req );
                }
            }
            else
            {
                // A non-Maven target gets a plain store with no metadata step.
                targetRepository.storeItem( false, item );
            }
        }
    }

}

/*
 * Copies each walked file item into a target repository and merges the caller's user properties
 * into the item's attributes first. Items with generated content are skipped. When the target has
 * a Maven facet, Maven metadata files are not copied, and each stored artifact whose path resolves
 * to coordinates is also announced to the repository's metadata manager, so the target's metadata
 * tracks the copied artifacts. Any other target only gets the plain store.
 */
package com.telralix.nexus.staging.task.processor;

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
    final private Repository targetRepository;

    final private Map<String, String> userProperties;

    public BlendInRepositoryWalkerProcessor( final Repository repository, final Map<String, String> userProperties )
    {
        this.targetRepository = repository;
        // The caller's map is copied into a private HashMap, so later changes to it do not affect
        // the walk, and a null or empty map simply adds no attributes.
        this.userProperties = new HashMap<String, String>();
        if ( userProperties != null && !userProperties.isEmpty() )
        {
            this.userProperties.putAll( userProperties );
        }
    }

    @Override
    protected void processFileItem( final WalkerContext context, final StorageFileItem item )
        throws Exception
    {
        if ( item.isContentGenerated() )
        {
            // ignore
            return;
        }
        // The properties are merged before the Maven check, so metadata files that are skipped
        // below still have them added to their attribute map.
        item.getRepositoryItemAttributes().putAll( userProperties );
        // 1. in case of a maven repository, also maintain its metadata
        if ( targetRepository.getRepositoryKind().isFacetAvailable( MavenRepository.class ) )
        {
            MavenRepository mr = targetRepository.adaptToFacet( MavenRepository.class );

            // skip maven metadata files
            if ( mr.isMavenMetadata( item ) )
            {
                return;
            }

            // 2. store the item
            targetRepository.storeItem( false, item );

            // 3. invoke MetadataManager
            Gav gav = mr.getGavCalculator().pathToGav( item.getPath() );
            // A path that does not parse to coordinates yields null here, and such a file is
            // stored without any metadata update.
            if ( gav != null )
            {
                final ArtifactStoreRequest req = new ArtifactStoreRequest( mr, gav, true );
                mr.getMetadataManager().deployArtifact( req );
            }
        }
        else
        {
            // A target without a Maven facet gets no metadata filtering, so every non-generated
            // item, metadata files included, is stored as is.
            targetRepository.storeItem( false, item );
        }
    }
}

/*
 * Creates and removes per-repository indexes for Maven hosted and proxy repositories. Adding
 * builds one index through the inherited index factory, keyed by the repository's local-type
 * indexer and searcher identities. It then wraps the index's indexer with a custom metadata
 * indexer, registers the wrapped indexer and the plain searcher, and sets up content publishing.
 * Removing looks both parts up again by the same identities, unregisters each one and disposes it.
 */
package com.telralix.nexus.index.cm.internal;

import com.telralix.index.api.Index;
import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.rdf.RdfIndexFactory;
import com.telralix.nexus.index.base.IndexType;
import com.telralix.nexus.index.base.NexusIndexer;
import com.telralix.nexus.index.base.RepositoryIndexerIdentity;
import com.telralix.nexus.index.base.RepositorySearcherIdentity;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;
import com.telralix.nexus.index.m2.M2StatementsProducer;
import com.telralix.nexus.index.m2.internal.AbstractM2IndexService;
import com.telralix.nexus.index.m2.internal.M2CustomMetadataIndexer;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;

/**
 * Manages index lifecycle of hosted and proxy Maven 2 repositories.
 *
 * @see M2IndexService
 */
@Named
@Singleton
public class CustomMetadataM2IndexService
    extends AbstractM2IndexService
    implements M2IndexService
{

    // //////////////////////////////////////////////////////////////////////////
    // Initialization
    // //////////////////////////////////////////////////////////////////////////

    @Inject
    public CustomMetadataM2IndexService( RdfIndexFactory indexFactory, IndexerRegistry indexerRegistry,
                                         SearcherRegistry searcherRegistry,
                                         List<M2StatementsProducer> statementsProducers,
                                         NexusConfiguration nexusConfiguration )
    {
        // All dependencies go to the base class, which holds the factory and the registries used
        // below.
        super( indexFactory, indexerRegistry, searcherRegistry, statementsProducers, nexusConfiguration );
    }

    // //////////////////////////////////////////////////////////////////////////
    // Index lifecycle
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void addIndex( MavenHostedRepository repository )
        throws M2IndexServiceException
    {
        // Hosted and proxy repositories take one shared path; the two overloads only limit which
        // repository types are accepted.
        addIndexInternal( repository );
    }

    @Override
    public void addIndex( MavenProxyRepository repository )
        throws M2IndexServiceException
    {
        addIndexInternal( repository );
    }

    private void addIndexInternal( MavenRepository repository )
        throws M2IndexServiceException
    {
        assert repository != null : "Indexed repository must be specified (cannot be null)";

        // Both flags must be set. If either is off, the method returns without error and registers
        // nothing.
        if ( !repository.isIndexable() || !repository.isSearchable() )
        {
            return; // neither indexer nor searcher is added for this repository
        }

        try
        {
            // The name combines the display name and kind, for example "Central (proxy)", and any
            // repository that is not a proxy is labelled hosted. The working directory comes from
            // the repository id through the base class.
            Index index =
                m_indexFactory.createIndex( RepositoryIndexerIdentity.indexerIdentity( repository.getId() ),
                                            RepositorySearcherIdentity.searcherIdentity( repository.getId() ),
                                            String.format( "%s (%s)", repository.getName(),
                                                           repository instanceof MavenProxyRepository ? "proxy"
                                                                           : "hosted" ),
                                            workingDirectory( repository.getId() ) );

            M2CustomMetadataIndexer customMetadataIndexer =
                new M2CustomMetadataIndexer( repository );

            // The registry receives the decorator, so its users can reach the custom metadata
            // indexer through it. The searcher is registered unwrapped.
            m_indexerRegistry.addIndexer( NexusIndexer.nexusIndexer( index.indexer(), customMetadataIndexer ) );

            m_searcherRegistry.addSearcher( index.searcher() );

            // Publishing is set up with the index's own indexer, not the decorator, and only after
            // both registrations succeed.
            configureIndexContentPublishing( repository, index.indexer(), IndexType.LOCAL );
        }
        catch ( Exception e )
        {
            // Any failure, including one from the registries or from publishing setup, is rethrown
            // with the repository id. Anything registered before the failure stays registered.
            throw new M2IndexServiceException( String.format( "Cannot create index for [%s] repository",
                                                              repository.getId() ), e );
        }
    }

    @Override
    public void removeIndex( MavenRepository repository )
        throws M2IndexServiceException
    {
        // The lookup uses the local type, matching the identity used when adding. If no indexer is
        // found, this part is skipped without error.
        Indexer indexer = m_indexerRegistry.indexer( RepositoryIndexerIdentity.indexerIdentity( repository.getId() ) );
        if ( indexer != null )
        {
            // The indexer is taken out of the registry before it is disposed, so lookups stop
            // returning it first.
            m_indexerRegistry.removeIndexer( indexer.identity() );
            indexer.dispose();
        }

        // The searcher is handled separately, so removal still goes ahead when only one of the two
        // parts is registered.
        Searcher searcher =
            m_searcherRegistry.searcher( RepositorySearcherIdentity.searcherIdentity( repository.getId() ) );
        if ( searcher != null )
        {
            m_searcherRegistry.removeSearcher( searcher.identity() );
            searcher.dispose();
        }
    }

}

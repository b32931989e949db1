package com.telralix.nexus.index.base.internal;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.NexusStoppedEvent;
import org.sonatype.plexus.appevents.Event;

/**
 * Releases indexers and searchers when Nexus is stopped.
 */
@Singleton
public class NexusStoppedEventInspector
    implements EventInspector
{

    @Inject
    protected IndexerRegistry m_indexerRegistry;

    @Inject
    protected SearcherRegistry m_searcherRegistry;

    /**
     * Leaves both registries null until the container fills the injected fields, and inspect needs
     * them.
     */
    public NexusStoppedEventInspector()
    {
    }

    @Inject
    public NexusStoppedEventInspector( IndexerRegistry indexerRegistry, SearcherRegistry searcherRegistry )
    {
        assert indexerRegistry != null : "Indexer registry must be specified (cannot be null)";
        assert searcherRegistry != null : "Searcher registry must be specified (cannot be null)";

        m_indexerRegistry = indexerRegistry;
        m_searcherRegistry = searcherRegistry;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Event listening
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean accepts( Event<?> evt )
    {
        return evt instanceof NexusStoppedEvent;
    }

    @Override
    public void inspect( Event<?> evt )
    {
        // The event type is checked again, so a direct call with any other event does nothing.
        if ( !accepts( evt ) )
        {
            return;
        }

        // Disposal follows each registry's iteration order. An exception from one dispose call
        // ends the method, and the remaining indexers and searchers are not disposed.
        for ( Indexer indexer : m_indexerRegistry.indexers() )
        {
            indexer.dispose();
        }

        for ( Searcher searcher : m_searcherRegistry.searchers() )
        {
            searcher.dispose();
        }
    }

}

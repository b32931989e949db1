/*
 * Keeps the index in step with item changes in Maven repositories by reacting to repository item
 * events. accepts admits only store, cache and delete events whose repository offers the
 * MavenRepository facet. inspect runs the same check, then indexes the item's path for store and
 * cache events and removes its metadata for delete events. Failures are logged and dropped, so one
 * bad event does not stop later ones.
 */
package com.telralix.nexus.index.m2.internal;

import com.telralix.nexus.index.base.ResourcePath;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.events.AsynchronousEventInspector;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCache;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.Event;

/**
 * A simple component that listen to incoming repository item events that may mean indexing is due.
 * 
 */
@Singleton
public class RepositoryItemEventInspector extends AbstractLoggingComponent
    implements EventInspector, AsynchronousEventInspector
{

    /**
     * Set either by field injection or by the constructor, which asserts it is non-null.
     */
    @Inject
    private M2IndexService m_m2IndexService;

    
    public RepositoryItemEventInspector()
    {
        super();
    }
    
    @Inject
    public RepositoryItemEventInspector(
        M2IndexService m2IndexService)
    {
        super();
        assert m2IndexService != null : "M2 Index Service must be specified (cannot be null)";
        m_m2IndexService = m2IndexService;
    }
    
    @Override
    public boolean accepts(
        final Event<?> evt)
    {
        if (evt == null) 
        {
            return false;
        }

        // Every other event type, including other repository item events, falls through to the
        // final return and is rejected.
        if (evt instanceof RepositoryItemEventStore || evt instanceof RepositoryItemEventCache
            || evt instanceof RepositoryItemEventDelete)
        {
            // filter repositories we don't support
            // FIXME: either use can() or find a better way to detect avail facet (but this one is ok, keep getting smarter)
            Repository repository = ((RepositoryItemEvent) evt).getRepository();
            // A null repository is rejected; otherwise the repository kind must offer the
            // MavenRepository facet, which the casts in inspect rely on.
            return repository != null && repository.getRepositoryKind().isFacetAvailable( MavenRepository.class );
        }

        return false;
    }
    
    @Override
    public void inspect(
        final Event<?> evt)
    {
        // The check is repeated here, so a direct call with an unsupported event does nothing.
        if (!accepts(evt))
        {
            return;
        }

        RepositoryItemEvent event = (RepositoryItemEvent) evt;
        MavenRepository repository = (MavenRepository) event.getRepository();
        // The event's item is read as non-null here and again in the finally block, which reads
        // its path a second time.
        getLogger().debug(String.format("Begin handling event of type %s on item %s", evt.getClass().getSimpleName(), event.getItem().getPath()));

        try
        {
            // Store and cache events are treated alike, as an added item.
            if (event instanceof RepositoryItemEventStore || event instanceof RepositoryItemEventCache)
            {
                onItemAdded(repository, event);
            }
            else if (event instanceof RepositoryItemEventDelete)
            {
                onItemRemoved(repository, event);
            }
        }
        catch (Exception e)
        {
            // log and skip
            getLogger().error("Indexing skipped for event " + event, e);
        }
        finally
        {
            getLogger().debug(String.format("End handling event of type %s on item %s", evt.getClass().getSimpleName(), event.getItem().getPath()));
        }
    }

    private void onItemAdded(
                             MavenRepository repository, RepositoryItemEvent event)
        throws M2IndexServiceException
    {
        ResourcePath resource = ResourcePath.path(event.getItem().getPath());
        // The item's full path is passed unchanged as the resource to index.
        m_m2IndexService.indexMetadata( repository, true, resource );
    }

    private void onItemRemoved(
                               MavenRepository repository, RepositoryItemEvent event)
        throws M2IndexServiceException
    {
        ResourcePath resource = ResourcePath.path(event.getItem().getPath());
        // Deletion removes metadata under the same item path that store and cache events index.
        m_m2IndexService.removeMetadata( repository, resource );
    }

}

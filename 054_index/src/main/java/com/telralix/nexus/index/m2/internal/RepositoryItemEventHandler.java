/*
 * Turns repository item events delivered by the Guava event bus into updates of a Maven 2 index.
 * Store and cache events both go to indexMetadata, and delete events go to removeMetadata. Each
 * path adapts the event's repository to a MavenRepository facet and asks the index service for an
 * indexer by repository id, returning quietly if either is missing. Otherwise the item path
 * becomes a ResourcePath that is handed to the service. M2IndexServiceException failures are
 * logged and not rethrown.
 */
package com.telralix.nexus.index.m2.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.index.base.ResourcePath;
import com.telralix.nexus.index.m2.M2IndexService;
import com.telralix.nexus.index.m2.M2IndexServiceException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.events.Asynchronous;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCache;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Repository item event handler for building index updates
 * 
 */
@Named
@Singleton
public class RepositoryItemEventHandler
    extends ComponentSupport
    implements EventSubscriber, Asynchronous
{

  /**
   * The service is looked up through get() on each use rather than being resolved once in the
   * constructor.
   */
  private final Provider<M2IndexService> m2IndexServiceProvider;

  @Inject
  public RepositoryItemEventHandler( final Provider<M2IndexService> m2IndexServiceProvider )
  {
    // Fails fast at construction if no provider was injected.
    Preconditions.checkNotNull( m2IndexServiceProvider, "M2 Index Service must be specified (cannot be null)" );
    this.m2IndexServiceProvider = m2IndexServiceProvider;
  }

  /**
   * AllowConcurrentEvents lets the bus call these handlers from several threads at once. This is
   * possible because the only field is the final provider.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryItemEventStore( final RepositoryItemEventStore event )
  {
    indexMetadata( event );
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryItemEventCache( final RepositoryItemEventCache event )
  {
    indexMetadata( event );
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryItemEventDelete( final RepositoryItemEventDelete event )
  {
    removeMetadata( event );
  }

  private void indexMetadata( final RepositoryItemEvent event )
  {
    final MavenRepository repository =
        event.getRepository().adaptToFacet( MavenRepository.class );
    if ( repository == null )
    {
      // not a Maven repository
      return;
    }
    // This check runs before the path is built, so a repository with no indexer never reaches the
    // service's index methods.
    if ( m2IndexServiceProvider.get().indexer( event.getRepository().getId() ) == null )
    {
      // no indexer for this repository
      return;
    }
    // indexing event repository item
    final ResourcePath resource = ResourcePath.path( event.getItem().getPath() );
    try
    {
      m2IndexServiceProvider.get().indexMetadata( repository, true, resource );
    }
    catch ( M2IndexServiceException e )
    {
      // Only M2IndexServiceException is caught here. Any other runtime exception from the service
      // propagates to the caller.
      log.error( "Indexing skipped for event " + event, e );
    }
  }

  private void removeMetadata( final RepositoryItemEvent event )
  {
    final MavenRepository repository =
        event.getRepository().adaptToFacet( MavenRepository.class );
    if ( repository == null )
    {
      // not a Maven repository
      return;
    }
    if ( m2IndexServiceProvider.get().indexer( event.getRepository().getId() ) == null )
    {
      // no indexer for this repository
      return;
    }
    // removing event repository item
    final ResourcePath resource = ResourcePath.path( event.getItem().getPath() );
    try
    {
      m2IndexServiceProvider.get().removeMetadata( repository, resource );
    }
    catch ( M2IndexServiceException e )
    {
      // Uses the same message as the indexing path, so log lines for deletes differ only in the
      // event text.
      log.error( "Indexing skipped for event " + event, e );
    }
  }

}

/*
 * Listens on the event bus for component tag events and turns each one into a search reindex
 * request for the affected component. Events may be handled concurrently. The handler keeps no
 * state beyond the injected SearchEventHandler it delegates to.
 */
package com.telralix.nexus.tags.search;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.datastore.ComponentTagEvent;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.content.search.SearchEventHandler;
import org.springframework.stereotype.Component;

/**
 * Handles the events that modify a component's tag,
 * used to request the reindex of the corresponding component in search
 */
@ConditionalOnEdition(pro = true, cloud = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Component
@Singleton
public class SearchTagEventHandler
    extends LifecycleSupport
    implements EventAware
{

  private final SearchEventHandler searchEventHandler;

  @Inject
  public SearchTagEventHandler(final SearchEventHandler searchEventHandler) {
    this.searchEventHandler = Preconditions.checkNotNull(searchEventHandler);
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final ComponentTagEvent event) {
    // any of these events triggers a reindex of search
    requestIndex(event);
  }

  private void requestIndex(final ComponentTagEvent event) {
    // An event with no repository is dropped without a reindex. Otherwise the event's format, the
    // tagged component's id and the repository together identify what to reindex.
    event.getRepository().ifPresent(repository ->
        searchEventHandler.requestIndex(event.getFormat(), event.getComponentTag().getComponentId(), repository));
  }

}

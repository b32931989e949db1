/*
 * Listens on the event bus for repository item store, cache and delete events, but only while
 * started, since start registers it and stop unregisters it. Each event is mapped to a ChangeType
 * and handed to the migrator the manager holds for the event's repository. Events for repositories
 * with no migrator are dropped. The manager owns this handler's lifecycle and starts it together
 * with the store.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventCacheUpdate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreCreate;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStoreUpdate;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * Captures repository item changes and records them via the repository's {@link RepositoryMigrator}.
 */
@Named
@Singleton
public class RepositoryMigrationEventHandler
    extends LifecycleSupport
{
  private final EventBus eventBus;

  private final RepositoryMigrationManager migrationManager;

  @Inject
  public RepositoryMigrationEventHandler(final EventBus eventBus,
                                         final RepositoryMigrationManager migrationManager)
  {
    this.eventBus = Preconditions.checkNotNull(eventBus);
    this.migrationManager = Preconditions.checkNotNull(migrationManager);
  }

  @Override
  protected void doStart() throws Exception {
    eventBus.register(this);
  }

  @Override
  protected void doStop() throws Exception {
    eventBus.unregister(this);
  }

  private void process(final ChangeType type, final RepositoryItemEvent event) throws Exception {
    // Throws if an event is delivered while the handler is not started. This guards events that
    // are still in flight around doStop.
    ensureStarted();

    // The manager itself also requires being started, so both lifecycles must be running for
    // recording to succeed.
    RepositoryMigrator migrator = migrationManager.findMigrator(event.getRepository().getId());
    // A null result means no upgrade is active for this repository. This is the normal case for
    // most events, and they are ignored silently.
    if (migrator != null) {
      migrator.record(type, event.getItem());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventStoreCreate event) throws Exception {
    process(ChangeType.CREATE, event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventStoreUpdate event) throws Exception {
    process(ChangeType.UPDATE, event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventCacheCreate event) throws Exception {
    // Proxy cache fills are recorded as CREATE, the same as direct stores. Downstream code cannot
    // tell the two apart.
    process(ChangeType.CREATE, event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventCacheUpdate event) throws Exception {
    // A cache refresh is recorded as UPDATE, just like a store update.
    process(ChangeType.UPDATE, event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final RepositoryItemEventDelete event) throws Exception {
    process(ChangeType.DELETE, event);
  }
}

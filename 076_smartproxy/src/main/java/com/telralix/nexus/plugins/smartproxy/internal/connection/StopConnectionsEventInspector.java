/*
 * Reacts to the Nexus stopping event by asking the connection manager to stop every connection.
 * Guava's @Subscribe routes NexusStoppingEvent to inspect.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.NexusStoppingEvent;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Stops active connections during shutdown.
 */
@Named
@Singleton
public class StopConnectionsEventInspector
    extends ComponentSupport
    implements EventSubscriber
{
  /**
   * A Provider defers resolving the manager until an event arrives, rather than when this
   * singleton is constructed.
   */
  private final Provider<ConnectionManager> connectionManager;

  @Inject
  public StopConnectionsEventInspector(final Provider<ConnectionManager> connectionManager) {
    this.connectionManager = Preconditions.checkNotNull(connectionManager);
  }

  @Subscribe
  public void inspect(final NexusStoppingEvent event)
  {
    connectionManager.get().stopAllConnections();
  }
}

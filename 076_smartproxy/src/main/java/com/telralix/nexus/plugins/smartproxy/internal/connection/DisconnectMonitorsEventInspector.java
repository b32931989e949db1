/*
 * Reacts to repository configuration updates by disconnecting the monitor for that repository id,
 * if one exists. A connected monitor is terminated, and if it still has listeners it schedules a
 * fresh handshake with no delay, because its attempt counter was reset on connect.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.RepositoryConfigurationUpdatedEvent;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Inspects repository configuration updates, and make distributor to disconnect corresponding consumer's monitor
 *
 */
@Named
@Singleton
public class DisconnectMonitorsEventInspector
    extends ComponentSupport
    implements EventSubscriber
{
  /**
   * The Provider resolves the manager only when an event arrives, not at construction.
   */
  private final Provider<ConnectionManager> connectionManager;

  @Inject
  public DisconnectMonitorsEventInspector(final Provider<ConnectionManager> connectionManager) {
    this.connectionManager = checkNotNull(connectionManager);
  }

  @AllowConcurrentEvents
  @Subscribe
  public void inspect(final RepositoryConfigurationUpdatedEvent event) {
    handle(event);
  }

  private void handle(final RepositoryConfigurationUpdatedEvent event) {
    // Passing false avoids creating monitors for repositories that never had one; disconnect on a
    // pending monitor changes nothing.
    ConnectionMonitor monitor = connectionManager.get().getMonitor(event.getRepository().getId(), false);
    if (monitor != null) {
      monitor.disconnect();
    }
  }

}

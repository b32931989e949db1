/*
 * Reacts to a publish-status event reporting publishing disabled by disconnecting the connection
 * monitor of each repository the event maps to. handle only logs and, when enabled is false, posts
 * a DisconnectMonitorEvent on the event bus. The nested inspector, marked Asynchronous, receives
 * it and calls perform, which calls back into the handler's private disconnect. An enabled event
 * does nothing beyond logging, and, unlike the other handlers, nothing is recorded in an event
 * feed.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.handler;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PublishStatusEvent;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionManager;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionMonitor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.events.AbstractEvent;
import org.sonatype.nexus.events.Asynchronous;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Publish-status event handler.
 */
@Named
@Singleton
public class PublishStatusHandler
    extends EventHandlerSupport
{
  private final ConnectionManager connectionManager;

  @Inject
  public PublishStatusHandler(final ConnectionManager connectionManager) {
    this.connectionManager = checkNotNull(connectionManager);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void handle(final PublishStatusEvent event) throws Exception {
    checkNotNull(event);

    if (log.isDebugEnabled()) {
      log.debug("Publish status [{}@{}]: enabled={}", event.getRepoId(), event.getNodeId(), event.getEnabled());
    }

    // Disconnecting is handed to the bus, so handle returns without waiting on any monitor.
    if (!event.getEnabled()) {
      // Async: disconnect monitor
      getEventBus().post(new DisconnectMonitorEvent(this, event));
    }
  }

  private void disconnect(final PublishStatusEvent event) {
    // Repositories are selected when the deferred event runs, not when handle ran.
    for (ProxyRepository repo : selectRepositories(event)) {
      ConnectionMonitor monitor = connectionManager.getMonitor(repo.getId());
      monitor.disconnect();
    }
  }

  // Async handling

  public static class DisconnectMonitorEvent
      extends AbstractEvent<PublishStatusHandler>
  {
    private final PublishStatusEvent source;

    public DisconnectMonitorEvent(final PublishStatusHandler component, final PublishStatusEvent source) {
      super(component);
      this.source = source;
    }

    /**
     * Reaches the private disconnect on the PublishStatusHandler given to the constructor, which
     * this class may do because it is nested in that handler.
     */
    public void perform() {
      getEventSender().disconnect(source);
    }
  }

  @Named
  @Singleton
  public static class DisconnectMonitorEventInspector
      extends ComponentSupport
      implements EventSubscriber, Asynchronous
  {
    @Subscribe
    @AllowConcurrentEvents
    public void inspect(final DisconnectMonitorEvent event) {
      event.perform();
    }
  }
}

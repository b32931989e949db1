/*
 * Handles the NexusStoppingEvent by suspending the plugin's event publisher and then its event
 * subscriber. Providers defer looking up both components until the event arrives. The
 * EventSubscriber interface implemented here is the Nexus event-bus one; the plugin's own
 * EventSubscriber is written fully qualified to tell the two apart.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.EventPublisher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.NexusStoppingEvent;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Suspend event components when Nexus is stopping.
 */
@Named
@Singleton
public class SuspendEventComponentsEventInspector
    extends ComponentSupport
    implements EventSubscriber
{
  private final Provider<EventPublisher> eventPublisher;

  /**
   * Fully qualified because the imported EventSubscriber name refers to the Nexus interface this
   * class implements.
   */
  private final Provider<com.telralix.nexus.plugins.smartproxy.event.EventSubscriber> eventSubscriber;

  @Inject
  public SuspendEventComponentsEventInspector(final Provider<EventPublisher> eventPublisher,
                                              final Provider<com.telralix.nexus.plugins.smartproxy.event.EventSubscriber> eventSubscriber)
  {
    this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
    this.eventSubscriber = Preconditions.checkNotNull(eventSubscriber);
  }

  @Subscribe
  public void inspect(final NexusStoppingEvent event) {
    log.info("Suspending event components");

    // Outbound publishing is suspended first, then inbound subscriptions.
    eventPublisher.get().suspend();
    eventSubscriber.get().suspend();
  }
}

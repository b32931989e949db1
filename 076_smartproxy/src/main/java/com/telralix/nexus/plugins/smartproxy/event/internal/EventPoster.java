/*
 * Delivers event messages to every injected EventHandler through a private event bus. It is also a
 * Camel processor, so a route can feed it message bodies. Each post checks the event's received-by
 * list for the local node id and drops the event if it is found, which breaks loops between nodes.
 * Otherwise it appends the local node and dispatches. Events that no handler accepts are logged by
 * a nested subscriber to dead events.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.smartproxy.event.EventHandler;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ReceivedBy;
import com.telralix.nexus.plugins.smartproxy.internal.ExtEventBus;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.internal.guava.DeadEvent;
import org.sonatype.sisu.goodies.eventbus.internal.guava.EventBus;

/**
 * Internal facility to post {@link EventMessage} objects to {@link EventHandler} components.
 */
@Named
@Singleton
public class EventPoster
    extends ComponentSupport
    implements Processor
{
  /**
   * Owned by this component. Only the handlers and the dead-event logger registered in the
   * constructor receive its events.
   */
  private final EventBus events = new ExtEventBus();

  private final LocalNodeAccess localNode;

  @Inject
  public EventPoster(
      final LocalNodeAccess localNode,
      final List<EventHandler> handlers)
  {
    this.localNode = Preconditions.checkNotNull(localNode);

    // Handlers are registered once here. An empty list leaves only the dead-event logger, so every
    // post becomes a dead event.
    Preconditions.checkNotNull(handlers);

    // Register DeadEvent logger
    events.register(new DeadEventLogger());

    // Register event handlers
    for (EventHandler handler : handlers) {
      log.debug("Register handler: {}", handler);
      events.register(handler);
    }
  }

  @Timed
  public void post(final EventMessage<?> event) {
    Preconditions.checkNotNull(event);

    if (log.isTraceEnabled()) {
      log.trace("Posting event: {}", EventHelper.describe(event));
    }

    String nodeId = localNode.getId();

    // guard against cycles
    if (EventHelper.detectCycle(nodeId, event)) {
      // The warning includes the full event text only when debug logging is on. Otherwise it names
      // just the event class.
      boolean verbose = log.isDebugEnabled();
      log.warn("Detected event cycle; ignoring event: {}", EventHelper.describe(event, verbose));
      return;
    }

    // annotate before post
    event.getReceivedByList().add(new ReceivedBy().setNodeId(nodeId));

    // By now the event carries the local node in its received-by list, so posting the same event
    // object here again is rejected by the cycle check above.
    events.post(event);
  }

  @Override
  public void process(final Exchange exchange) throws Exception {
    Preconditions.checkNotNull(exchange);
    // Takes the exchange's in-message body as an EventMessage and runs it through the same cycle
    // check and dispatch as a direct post.
    EventMessage event = exchange.getIn().getBody(EventMessage.class);
    post(event);
  }

  /**
   * Logger for {@link DeadEvent} notices.
   */
  public static class DeadEventLogger
      extends ComponentSupport
  {
    /**
     * The bus wraps an event that no subscriber accepts in a DeadEvent. This handler only logs it,
     * at warn level, and may run concurrently.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void handle(final DeadEvent event) {
      log.warn("Failed to deliver event: {}", event);
    }
  }
}

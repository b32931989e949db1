/*
 * Publishes repository event messages to per-repository JMS topics through an embedded Camel
 * route, and records each published event in the event feed. enable switches repositories on and
 * off in a set of ids. The first id added starts the component and its Camel context, and removing
 * the last stops it; each change is announced with a status event unless publishing is suspended.
 * publish checks the set, stamps the local node id, records the feed and sends to a direct
 * endpoint. There a processor picks the topic, sets priority, persistence and expiry headers, and
 * the route then marshals the message into the local JMS component.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.telralix.nexus.plugins.smartproxy.event.EventPublisher;
import com.telralix.nexus.plugins.smartproxy.event.feed.EventFeedRecorder;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventProtocol;
import com.telralix.nexus.plugins.smartproxy.event.protocol.ItemEventMessage;
import com.telralix.nexus.plugins.smartproxy.event.protocol.PublishStatusEvent;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;
import com.telralix.nexus.plugins.smartproxy.internal.RepositoryIdDestinationNameEncoder;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.CamelContextFactory;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.LocalJmsComponentFactory;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.RouteBuilderSupport;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.DestinationType;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingSystem;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.jms.DeliveryMode;
import javax.jms.Destination;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.spi.ShutdownStrategy;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.lifecycle.Lifecycle;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.lifecycle.Starter;
import org.sonatype.sisu.goodies.lifecycle.Stopper;

/**
 * Default {@link EventPublisher} implementation that uses {@link EventProtocol} and {@link MessagingSystem}.
 */
@Named
@Singleton
public class EventPublisherImpl
  extends LifecycleSupport
  implements EventPublisher
{
  /**
   * Opening of the property placeholders used by the QoS setters. Each setter appends a property
   * name and a default after ":-", e.g. ${smartproxy.eventPublisher.persistence:-true}.
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.eventPublisher";

  /**
   * The encoded repository id fills %s: an encoded id "foo" gives the topic
   * VirtualTopic.nexus.event.foo.
   */
  @NonNls
  private static final String DESTINATION_FORMAT = "VirtualTopic.nexus.event.%s";

  @NonNls
  private static final String DEFAULT_ENDPOINT = "direct:publish";

  private final EventProtocol protocol;

  private final MessagingSystem messaging;

  private final LocalNodeAccess localNode;

  private final CamelContextFactory camelContextFactory;

  private final LocalJmsComponentFactory localJmsComponentFactory;

  private final EventFeedRecorder eventFeedRecorder;

  /**
   * Ids with publishing on. It is a copy-on-write set, so isEnabled and publish can read it
   * without taking the lock that enable holds.
   */
  private final CopyOnWriteArraySet<String> enabled = new CopyOnWriteArraySet<>();

  private final RepositoryIdDestinationNameEncoder idEncoder = new RepositoryIdDestinationNameEncoder();

  /**
   * This field, producer and defaultEndpoint are assigned in doStart and nulled in doStop, so they
   * are only usable while the component is started.
   */
  private CamelContext camel;

  private ProducerTemplate producer;

  private Endpoint defaultEndpoint;

  @Inject
  public EventPublisherImpl(
      final EventProtocol protocol,
      final MessagingSystem messaging,
      final LocalNodeAccess localNode,
      final CamelContextFactory camelContextFactory,
      final LocalJmsComponentFactory localJmsComponentFactory,
      final EventFeedRecorder eventFeedRecorder)
  {
    this.protocol = Preconditions.checkNotNull(protocol);
    this.messaging = Preconditions.checkNotNull(messaging);
    this.localNode = Preconditions.checkNotNull(localNode);
    this.camelContextFactory = Preconditions.checkNotNull(camelContextFactory);
    this.localJmsComponentFactory = Preconditions.checkNotNull(localJmsComponentFactory);
    this.eventFeedRecorder = Preconditions.checkNotNull(eventFeedRecorder);
  }

  @Override
  protected void doStart() throws Exception {
    camel = createCamelContext();
    camel.start();

    // The producer template and endpoint are taken once from the running context and reused by
    // every publish call.
    producer = camel.createProducerTemplate();
    defaultEndpoint = camel.getEndpoint(DEFAULT_ENDPOINT);
  }

  private DefaultCamelContext createCamelContext() throws Exception {
    DefaultCamelContext camel = camelContextFactory.create();
    camel.setName("event-publisher");

    // register local JMS component
    camel.addComponent("local-jms", localJmsComponentFactory.create());

    ShutdownStrategy shutdown = camel.getShutdownStrategy();
    // When the context stops, in-flight exchanges get up to two minutes to finish.
    shutdown.setTimeout(2);
    shutdown.setTimeUnit(TimeUnit.MINUTES);

    // Created once and shared by the route to turn each event into its wire format.
    final DataFormat format = protocol.createDataFormat();

    camel.addRoutes(new RouteBuilderSupport()
    {
      // The processor must run before marshal. It reads the body as an EventMessage, which marshal
      // then replaces with formatted data.
      @Override
      public void configure() throws Exception {
        //
        // ... -> publish -> format -> local-jms
        //

        // @formatter:off
        from(DEFAULT_ENDPOINT).routeId("publish-event")
            .process(new MessageProcessor())
            .marshal(format)
            .to("local-jms:topic:ignored");
        // @formatter:on
      }
    });

    return camel;
  }

  /**
   * {@link Destination} processor.
   */
  private class MessageProcessor
      implements Processor
  {
    @Override
    public void process(final Exchange exchange) throws Exception {
      Preconditions.checkNotNull(exchange);
      // All four steps read the body as an EventMessage and only add headers. They therefore
      // depend on running before the route marshals the body.
      selectDestination(exchange);
      applyQoS(exchange);
      payloadAdvisory(exchange);
      logPublish(exchange);
    }

    /**
     * Lookup or create dynamic destination, based on repository ID, and set-header.
     */
    private void selectDestination(final Exchange exchange) throws Exception {
      Message message = exchange.getIn();
      EventMessage event = message.getBody(EventMessage.class);
      Destination destination = getDestination(event.getRepoId());
      log.trace("Selected destination: {}", destination);

      // With Camel's JMS component, this header overrides the topic named in the endpoint URI, so
      // each repository's events go to its own topic.
      message.setHeader("CamelJmsDestination", destination);
    }

    /**
     * Cache destination for associated repository ID so that we don't constantly have to lookup the destination
     * and encode the destination name.
     */
    private final LoadingCache<String, Destination> destinationCache = CacheBuilder.newBuilder()
        .concurrencyLevel(4)
        .softValues()
        .build(new CacheLoader<String, Destination>()
        {
          // Runs only on a cache miss, so encoding and the messaging lookup happen once per
          // repository id until the soft-referenced value is collected under memory pressure.
          @Override
          public Destination load(final String key) throws Exception {
            return createDestination(key);
          }
        });

    /**
     * A failure in createDestination reaches the caller wrapped by the cache rather than as
     * originally thrown.
     */
    private Destination getDestination(final String repoId) throws Exception {
      Destination destination = destinationCache.get(repoId);
      Preconditions.checkNotNull(destination);
      return destination;
    }

    private Destination createDestination(final String repoId) throws Exception {
      String encodedId = idEncoder.encode(repoId);
      String name = String.format(DESTINATION_FORMAT, encodedId);
      // Always a topic, named from DESTINATION_FORMAT and the encoded id.
      Destination destination = messaging.getDestination(DestinationType.TOPIC, name);
      log.debug("Created destination mapping for {} -> {}", repoId, destination);
      return destination;
    }

    /**
     * Apply QoS settings based on event type.
     */
    private void applyQoS(final Exchange exchange) throws Exception {
      Message message = exchange.getIn();
      EventMessage event = message.getBody(EventMessage.class);
      // These defaults (priority 4, persistent, defaultTtl) apply to any event type not listed
      // below. Item created, updated and deleted events change only the TTL, to contentTtl.
      // Publish status events get priority 5, non-persistent delivery and transientTtl.
      int priority = 4;
      int deliveryMode = DeliveryMode.PERSISTENT;
      Time ttl = defaultTtl;

      switch (event.type()) {
        case ITEM_CREATED_EVENT:
        case ITEM_UPDATED_EVENT:
        case ITEM_DELETED_EVENT:
          ttl = contentTtl;
          break;
        case PUBLISH_STATUS_EVENT:
          priority = 5;
          deliveryMode = DeliveryMode.NON_PERSISTENT;
          ttl = transientTtl;
          break;
      }

      // @formatter:off
      message.setHeader("JMSPriority", priority);
      // With persistence switched off, every message is non-persistent, whatever delivery mode the
      // event type chose.
      message.setHeader("JMSDeliveryMode", persistence ? deliveryMode : DeliveryMode.NON_PERSISTENT);

      // Expiry is an absolute time in milliseconds. A status event sent at time T with the
      // one-minute default transient TTL expires at T + 60000.
      long exp = System.currentTimeMillis() + ttl.toMillis();
      if (log.isTraceEnabled()) {
        log.trace("Message expires after: {} (> {})", ttl, new Date(exp));
      }
      message.setHeader("JMSExpiration", exp);
      // @formatter:on
    }

    @NonNls
    private static final String PAYLOAD_ADVISORY_TYPE = "payloadAdvisory_type";

    @NonNls
    private static final String PAYLOAD_ADVISORY_CONTENT = "payloadAdvisory_content";

    /**
     * Can be used to set properties with information from the payload type on the message.
     */
    private void payloadAdvisory(final Exchange exchange) {
      // Off by default. When on, both headers are set on every message, and the content header
      // holds the event's full toString.
      if (!payloadAdvisoryEnabled) {
        return;
      }

      Message message = exchange.getIn();
      EventMessage event = message.getBody(EventMessage.class);

      message.setHeader(PAYLOAD_ADVISORY_TYPE, event.getClass().toString());
      message.setHeader(PAYLOAD_ADVISORY_CONTENT, event.toString());
    }

    /**
     * Debug log publishing event.
     */
    private void logPublish(final Exchange exchange) {
      // Skips the body lookup entirely unless debug is on. Item events also log their path.
      if (!log.isDebugEnabled()) {
        return;
      }

      Message message = exchange.getIn();
      EventMessage event = message.getBody(EventMessage.class);
      if (event instanceof ItemEventMessage) {
        String path = ((ItemEventMessage) event).getPath();
        log.debug("Publishing {} [{}]: {}", event.getClass().getSimpleName(), event.getRepoId(), path);
      }
      else {
        log.debug("Publishing {} [{}]", event.getClass().getSimpleName(), event.getRepoId());
      }
    }
  }

  @Override
  protected void doStop() throws Exception {
    // The producer is stopped before the context that made it. The fields are nulled so the next
    // doStart builds a fresh context.
    producer.stop();
    producer = null;

    defaultEndpoint = null;

    camel.stop();
    camel = null;
  }

  @Override
  public synchronized void enable(final String repoId, final boolean enabled) {
    Preconditions.checkNotNull(repoId);
    log.debug("{}: {}", enabled ? "Enable" : "Disable", repoId);

    // start BEFORE publishing has-enabled status
    if (enabled) {
      // if we don't have it yet, reg and maybe start
      this.enabled.add(repoId);
      // Starts the component only when the set now holds exactly one id and it is stopped. The
      // status publish below needs the started producer.
      maybeStart();
    }

    // publish update status; order is very important
    if (!suspended) {
      // Status goes through publish, which drops ids that are not in the set. So disabling an id
      // that was never enabled publishes nothing, and any failure is logged, not thrown.
      publishStatus(repoId, enabled);
    }

    // stop only AFTER publishing local enabled status
    if (!enabled) {
      // registered BEFORE posting status, so remove it AFTER
      this.enabled.remove(repoId);
      // Stops the component only once the last id has been removed.
      maybeStop();
    }
  }

  @Override
  public synchronized void suspend() {
    log.debug("Suspending");
    // maybe failed to start, so protected against null
    if (camel != null) {
      try {
        camel.suspend();
      }
      catch (Exception e) {
        log.error("Failed to suspend", e);
      }
    }
    suspended = true;
  }

  @Override
  public synchronized void resume() {
    // Clears suspended even if resuming the context fails, so status events are published again.
    log.debug("Resuming");
    // maybe failed to start, so protected against null
    if (camel != null) {
      try {
        camel.resume();
      }
      catch (Exception e) {
        log.error("Failed to resume", e);
      }
    }
    suspended = false;
  }

  private void maybeStart() {
    // Enabling "a" on a stopped component gives size 1 and starts it. Enabling "b" next gives size
    // 2 and does nothing.
    if (enabled.size() == 1 && isStopped()) {
      Starter.start(new Lifecycle[]{this});
    }
  }

  private void maybeStop() {
    if (enabled.isEmpty() && isStarted()) {
      Stopper.stop(new Lifecycle[]{this});
    }
  }

  @Override
  public boolean isEnabled(final String repoId) {
    Preconditions.checkNotNull(repoId);
    return enabled.contains(repoId);
  }

  @Timed
  @Override
  public void publish(final EventMessage<?> message) throws Exception {
    Preconditions.checkNotNull(message);
    ensureStarted();

    // Events for repositories not in the set are dropped with a warning rather than thrown.
    if (!isEnabled(message.getRepoId())) {
      log.warn("Ignoring event: {}", message);
      return;
    }

    // The node id is stamped on the message object before it is recorded and sent, so both the
    // feed record and the sent message carry it.
    String nodeId = localNode.getId();

    // Annotate message with local node
    message.setNodeId(nodeId);

    // just log, as this should be filtered already
    if (EventHelper.detectCycle(nodeId, message)) {
      // Unlike EventPoster, a cycle here is only logged, and the event is still sent.
      log.debug("Detected potential event cycle: {}", EventHelper.describe(message, true));
    }

    if (log.isTraceEnabled()) {
      log.trace("Publishing event: {}", EventHelper.describe(message));
    }

    // record feed
    eventFeedRecorder.record(message.getRepoId(), message);

    // send
    producer.sendBody(defaultEndpoint, message);
  }

  /**
   * Wraps publish so that a failure to announce status never makes enable throw.
   */
  private void publishStatus(final String repoId, final boolean enabled) {
    try {
      publish(new PublishStatusEvent().setRepoId(repoId).setEnabled(enabled));
    }
    catch (Exception e) {
      log.warn("Failed to publish status event", e);
    }
  }

  //
  // QoS
  //

  private boolean persistence = true;

  @Inject
  public void setPersistence(@Named(CPREFIX + ".persistence:-true}") final boolean persistence) {
    this.persistence = persistence;
    log.debug("Persistence: {}", persistence);
  }

  /**
   * The field defaults match the placeholder defaults: without
   * smartproxy.eventPublisher.defaultTtl set, defaultTtl stays 60 minutes.
   */
  private Time defaultTtl = Time.minutes(60);

  @Inject
  public void setDefaultTtl(@Named(CPREFIX + ".defaultTtl:-60m}") final Time defaultTtl) {
    this.defaultTtl = Preconditions.checkNotNull(defaultTtl);
    log.debug("Default TTL: {}", defaultTtl);
  }

  private Time contentTtl = Time.minutes(60);

  @Inject
  public void setContentTtl(@Named(CPREFIX + ".contentTtl:-60m}") final Time contentTtl) {
    this.contentTtl = Preconditions.checkNotNull(contentTtl);
    log.debug("Content TTL: {}", contentTtl);
  }

  private Time transientTtl = Time.minutes(1);

  @Inject
  public void setTransientTtl(@Named(CPREFIX + ".transientTtl:-1m}") final Time transientTtl) {
    this.transientTtl = transientTtl;
    log.debug("Transient TTL: {}", transientTtl);
  }

  /**
   * Read by payloadAdvisory on every message, so it takes effect for messages processed after it
   * is set.
   */
  private boolean payloadAdvisoryEnabled = false;

  @Inject
  public void setPayloadAdvisoryEnabled(@Named(CPREFIX + ".payloadAdvisoryEnabled:-false}") final boolean payloadAdvisoryEnabled) {
    this.payloadAdvisoryEnabled = payloadAdvisoryEnabled;
    log.debug("Payload advisory enabled: {}", payloadAdvisoryEnabled);
  }

  /**
   * Set by suspend and cleared by resume. It is only touched inside synchronized methods. While it
   * is true, enable still updates the set and lifecycle but publishes no status event.
   */
  private boolean suspended;
}

/*
 * Subscribes local repositories to events from remote nodes and feeds each received message
 * through a Camel context that unmarshals it and hands it to the event poster. subscribe stores
 * one subscription per local repository id, starts this component when the first one appears, and
 * registers the subscription with that repository's connection monitor. When a connection is
 * established, the subscription records a remote-to-local mapping and opens a consumer on a
 * destination built from the local node id and the encoded remote repository id; that consumer
 * sends into the direct:consume endpoint. Connection termination closes the consumer, while cancel
 * also drops the mapping, listener and map entry, and stops the component once no subscriptions
 * remain. Suspend and resume pass through to Camel and are also remembered, so a context created
 * by a later start honours them.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.google.common.collect.Maps;
import com.telralix.nexus.plugins.smartproxy.event.EventSubscriber;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventProtocol;
import com.telralix.nexus.plugins.smartproxy.event.protocol.EventProtocolException;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;
import com.telralix.nexus.plugins.smartproxy.internal.RepositoryIdDestinationNameEncoder;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionEstablishedEvent;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionListener;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionManager;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionMonitor;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionTerminatedEvent;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.CamelContextFactory;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.LocalJmsComponentFactory;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.MessageConsumerAdapter;
import com.telralix.nexus.plugins.smartproxy.internal.connection.camel.RouteBuilderSupport;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.lifecycle.Starter;
import org.sonatype.sisu.goodies.lifecycle.Stopper;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Default {@link EventSubscriber} component.
 */
@Named
@Singleton
public class EventSubscriberImpl
    extends LifecycleSupport
    implements EventSubscriber
{
  /**
   * Prefix of a configuration placeholder; setPhased completes it to
   * "${smartproxy.eventSubscriber.phased:-true}", which falls back to true when the property is
   * unset.
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.eventSubscriber";

  /**
   * The first %s is the client id (the local node id), the second the encoded remote repository
   * id; for client id "n1" and encoded id "central" this gives
   * "Consumer.n1.VirtualTopic.nexus.event.central".
   */
  @NonNls
  private static final String DESTINATION_FORMAT = "Consumer.%s.VirtualTopic.nexus.event.%s";

  /**
   * Entry endpoint of both route layouts; every consumer created in doConnectionEstablished sends
   * its messages here.
   */
  @NonNls
  private static final String DEFAULT_ENDPOINT = "direct:consume";

  private final EventProtocol protocol;

  private final ConnectionManager connectionManager;

  private final CamelContextFactory camelContextFactory;

  private final LocalJmsComponentFactory localJmsComponentFactory;

  /**
   * Holds remote node and repository to local repository entries; each subscription keeps at most
   * one entry, replaced on every established connection.
   */
  private final RemoteEventTargetMapping eventTargetMapping;

  private final LocalNodeAccess localNode;

  /**
   * Final processor of the post-event route; it receives the unmarshalled event.
   */
  private final EventPoster eventPoster;

  /**
   * Keyed by local repository id. The map is only changed inside synchronized methods, and
   * maybeStart/maybeStop decide from its size. It is concurrent, so getSubscription reads it without
   * the lock that stop and suspend hold while in-flight events finish.
   */
  private final Map<String, SubscriptionImpl> subscriptions = Maps.newConcurrentMap();

  /**
   * Turns a repository id into the form used as the last segment of a destination name.
   */
  private final RepositoryIdDestinationNameEncoder idEncoder = new RepositoryIdDestinationNameEncoder();

  @Inject
  public EventSubscriberImpl(final EventProtocol protocol,
                             final ConnectionManager connectionManager,
                             final CamelContextFactory camelContextFactory,
                             final LocalJmsComponentFactory localJmsComponentFactory,
                             final RemoteEventTargetMapping eventTargetMapping,
                             final LocalNodeAccess localNode,
                             final EventPoster eventPoster)
  {
    // Every collaborator is required; a null one fails construction with a NullPointerException.
    this.protocol = checkNotNull(protocol);
    this.connectionManager = checkNotNull(connectionManager);
    this.camelContextFactory = checkNotNull(camelContextFactory);
    this.localJmsComponentFactory = checkNotNull(localJmsComponentFactory);
    this.eventTargetMapping = checkNotNull(eventTargetMapping);
    this.localNode = checkNotNull(localNode);
    this.eventPoster = checkNotNull(eventPoster);
  }

  /**
   * Non-null only between doStart and doStop; suspend and resume skip Camel while it is null, and
   * doConnectionEstablished uses it to create producer templates, so it relies on subscribe having
   * started this component first.
   */
  private CamelContext camel;

  @Override
  protected synchronized void doStart() throws Exception {
    // A fresh context is built on every start; if suspend was called while stopped, the new
    // context is suspended right after starting so the flag survives a stop and start.
    camel = createCamelContext();
    camel.start();
    if (suspended) {
      camel.suspend();
    }
  }

  @Override
  protected synchronized void doStop() throws Exception {
    // Clearing the reference tells suspend and resume that no context is running; the next doStart
    // builds a new one.
    camel.stop();
    camel = null;
  }

  private String clientId() {
    // the local node-id serves as client id
    return localNode.getId();
  }

  /**
   * Read only when createCamelContext builds the routes, so a change takes effect at the next
   * start.
   */
  private boolean phased = true;

  @Inject
  public void setPhased(@Named(CPREFIX + ".phased:-true}") final boolean flag) {
    this.phased = flag;
    log.debug("Phased: {}", flag);
  }

  /**
   * Adds the "local-jms" component that the phased task queue depends on, sets the shutdown
   * timeout, and installs the routes.
   */
  private synchronized DefaultCamelContext createCamelContext() throws Exception {
    DefaultCamelContext camel = camelContextFactory.create();
    camel.setName("event-subscriber");

    // add local jms component
    camel.addComponent("local-jms", localJmsComponentFactory.create());

    // configure shutdown timeout
    camel.getShutdownStrategy().setTimeout(2);
    // Together with the line above, Camel waits up to two minutes for in-flight exchanges when the
    // context stops before forcing shutdown.
    camel.getShutdownStrategy().setTimeUnit(TimeUnit.MINUTES);

    // Created once per context and used by the unmarshal step of the post-event route.
    final DataFormat format = protocol.createDataFormat();

    camel.addRoutes(new RouteBuilderSupport()
    {
      @NonNls
      private static final String POST = "direct:post";

      @NonNls
      private static final String QUEUE = "direct:queue";

      // Queue on the local JMS component; in phased mode every event passes through it before
      // being posted.
      @NonNls
      private static final String TASK = "local-jms:queue:nexus.task";

      // The exception clause covers every route of this builder: an EventProtocolException is
      // marked handled, not redelivered, and only logged, so an unreadable event is dropped
      // instead of failing the exchange.
      @Override
      public void configure() throws Exception {
        //noinspection unchecked
        onException(EventProtocolException.class)
            .handled(true)
            .maximumRedeliveries(0)
            .process(new ProtocolExceptionHandler());

        // Phased layout: direct:consume to direct:queue to the local nexus.task queue to
        // direct:post; the direct layout goes straight from direct:consume to direct:post.
        if (phased) {
          log.debug("Using phased event processing");

          from(DEFAULT_ENDPOINT)
              .routeId("default")
              .to(QUEUE);

          from(QUEUE)
              .routeId("queue-event")
              .to(TASK);

          from(TASK)
              .routeId("deque-task")
              .to(POST);
        }
        else {
          log.debug("Using direct event processing");

          from(DEFAULT_ENDPOINT)
              .routeId("default")
              .to(POST);
        }

        // Unmarshals the message body with the protocol's data format, then passes the result to
        // the event poster.
        from(POST)
            .routeId("post-event")
            .unmarshal(format)
            .process(eventPoster);
      }
    });

    return camel;
  }

  /**
   * Reads the exception Camel stored under EXCEPTION_CAUGHT; if it is absent, checkState throws
   * IllegalStateException. Otherwise it logs at warn level, with the stack trace only when debug
   * logging is on, and only the exception text otherwise.
   */
  private class ProtocolExceptionHandler
      implements Processor
  {
    public void process(final Exchange exchange) throws Exception {
      EventProtocolException cause = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, EventProtocolException.class);
      checkState(cause != null, "Error handler missing caught exception property");
      assert cause != null;

      if (log.isDebugEnabled()) {
        log.warn("Failed delivery for exchangeId: {}; ignoring", exchange.getExchangeId(), cause);
      }
      else {
        log.warn("Failed delivery for exchangeId: {}; ignoring: {}", exchange.getExchangeId(), cause.toString());
      }
    }
  }

  //
  // Subscriptions
  //

  private final AtomicInteger idSequence = new AtomicInteger(0);

  /**
   * Per-repository state: the monitor is set by subscribe, the consumer exists only while a
   * connection is up, and the mapping holds the last established connection's entry. The id comes
   * from the shared sequence and is used only in toString.
   */
  private class SubscriptionImpl
      implements Subscription, ConnectionListener
  {
    private final int id;

    private final Configuration config;

    private ConnectionMonitor monitor;

    private MessageConsumerAdapter consumer;

    private RemoteEventTargetMapping.MappingEntry mapping;

    private SubscriptionImpl(final Configuration config) {
      this.config = checkNotNull(config);
      // The sequence starts at 0 and is incremented before use, so the first subscription gets id
      // 1.
      this.id = idSequence.incrementAndGet();
    }

    public Configuration config() {
      return config;
    }

    /**
     * Failures during unsubscribe are logged and not rethrown, so callers of cancel never see an
     * exception.
     */
    public void cancel() {
      try {
        unsubscribe(this);
      }
      catch (Exception e) {
        log.error("Failed to cancel subscription", e);
      }
    }

    /**
     * @param remoteRepoId Remote repository-id that is going to be consumed
     * @return Destination to consume from
     */
    private String destinationName(final String remoteRepoId) {
      // NOTE: using name-encoder to translate the repository-id to the appropriate name for destination
      String encodedRepoId = EventSubscriberImpl.this.idEncoder.encode(remoteRepoId);
      // The client id is the local node id, so each node consumes its own copy of the remote
      // repository's events.
      return String.format(DESTINATION_FORMAT, clientId(), encodedRepoId);
    }

    /**
     * Both monitor callbacks delegate to synchronized outer methods, so they run under the same
     * lock as subscribe, unsubscribe, suspend and resume.
     */
    public void onConnectionEstablished(final ConnectionEstablishedEvent event) throws Exception {
      doConnectionEstablished(this, event);
    }

    public void onConnectionTerminated(final ConnectionTerminatedEvent event) throws Exception {
      doConnectionTerminated(this, event);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append(this.getClass().getSimpleName()).append("{");
      sb.append("id=").append(id);
      sb.append(", config=").append(config);
      sb.append('}');
      return sb.toString();
    }
  }

  //
  // Suspend and resume
  //

  private boolean suspended;

  public boolean isSuspended() {
    return suspended;
  }

  /**
   * The flag is set even when Camel is not running or suspending fails, so doStart will suspend
   * the next context it creates.
   */
  public synchronized void suspend() {
    log.debug("Suspending");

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

  /**
   * Clears the flag even when Camel is not running or resuming fails, so the next started context
   * runs normally.
   */
  public synchronized void resume() {
    log.debug("Resuming");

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

  //
  // Subscribe and un-subscribe
  //

  private void maybeStart() {
    // Called right after the put, so a size of 1 means this is the first subscription: subscribing
    // A then B starts the component on A only.
    if (subscriptions.size() == 1 && isStopped()) {
      Starter.start(this);
    }
  }

  private void maybeStop() {
    // Called after the removal; the component stops only when the last subscription is gone and it
    // is currently started.
    if (subscriptions.isEmpty() && isStarted()) {
      Stopper.stop(this);
    }
  }

  /**
   * The entry is stored and the component started before the listener is registered, so the Camel
   * context exists before any connection callback reaches doConnectionEstablished.
   */
  public synchronized Subscription subscribe(final Configuration config) throws Exception {
    checkNotNull(config);

    log.debug("Subscribe: {}", config);

    SubscriptionImpl subscription = new SubscriptionImpl(config);
    log.debug("Subscription: {}", subscription);

    // A second subscribe for the same repository id replaces the map entry, leaving the size
    // unchanged, so maybeStart does not start again.
    subscriptions.put(config.getRepositoryId(), subscription);

    maybeStart();

    // bootstrap the connection monitor
    subscription.monitor = connectionManager.getMonitor(config.getRepositoryId());
    subscription.monitor.addListener(subscription);

    return subscription;
  }

  /**
   * Runs under the instance lock. It replaces the subscription's mapping with one for the new
   * remote node and repository, then builds a consumer reading from that repository's destination
   * and sending into direct:consume through a new producer template.
   */
  private synchronized void doConnectionEstablished(final SubscriptionImpl subscription,
                                                    final ConnectionEstablishedEvent event) throws Exception
  {
    final Configuration config = subscription.config();

    if (log.isDebugEnabled()) {
      log.debug("Starting subscription for {}@{} -> {}",
          event.getRemoteRepositoryId(), event.getRemoteNodeId(), config.getRepositoryId());
    }

    // record the remote mapping
    if (subscription.mapping != null) {
      // Removing the previous entry first keeps a single mapping per subscription across
      // reconnects, even if the remote node changes.
      subscription.mapping.remove();
    }
    subscription.mapping = eventTargetMapping.map(event.getRemoteNodeId(),
        event.getRemoteRepositoryId(),
        config.getRepositoryId());

    // create and start the consumer
    subscription.consumer = new MessageConsumerAdapter(
        event.getConnection(),
        subscription.destinationName(event.getRemoteRepositoryId()),
        camel.createProducerTemplate(),
        DEFAULT_ENDPOINT);
  }

  /**
   * Not synchronized; it reads the concurrent map directly, so it never waits on the lock. It
   * never returns null and throws IllegalStateException when the repository has no subscription.
   */
  public Subscription getSubscription(final String repoId) {
    Subscription result = subscriptions.get(repoId);
    checkState(result != null, "Repository has no subscription: %s", repoId);
    return result;
  }

  /**
   * The order matters: the consumer is closed first so no further messages arrive, then the
   * mapping and monitor listener are released, and the map entry is removed last so maybeStop sees
   * the final count.
   */
  private synchronized void unsubscribe(final SubscriptionImpl subscription) throws Exception {
    log.debug("Unsubscribe: {}", subscription);

    doStopSubscription(subscription);

    if (subscription.mapping != null) {
      subscription.mapping.remove();
      subscription.mapping = null;
    }

    if (subscription.monitor != null) {
      subscription.monitor.removeListener(subscription);
      subscription.monitor = null;
    }

    // Removal is keyed by repository id, so it drops whichever subscription currently holds that
    // key.
    subscriptions.remove(subscription.config().getRepositoryId());

    maybeStop();
  }

  /**
   * Only the consumer is closed; the mapping and monitor listener stay, so the next established
   * connection starts consuming again.
   */
  private synchronized void doConnectionTerminated(final SubscriptionImpl subscription,
                                                   final ConnectionTerminatedEvent event) throws Exception
  {
    doStopSubscription(subscription);
  }

  /**
   * Does nothing when no consumer is open, so running it after a termination, as unsubscribe may,
   * is harmless.
   */
  private synchronized void doStopSubscription(final SubscriptionImpl subscription) throws Exception {
    log.debug("Stopping subscription: {}", subscription);

    if (subscription.consumer != null) {
      // close the consumer and cleanup
      subscription.consumer.close();
      subscription.consumer = null;
    }
  }
}

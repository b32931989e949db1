/*
 * Builds a Camel JmsComponent for the local messaging system. It reads pool and consumer limits
 * from placeholder-configured setters, each with a default matching its field initializer.
 * Connections come from the local factory wrapped in a CapturingConnectionFactory, which an
 * ActiveMQ pool sits on top of, so the component can later reach the connections it opened. The
 * returned component overrides suspend and resume to stop and restart those connections. Setter
 * injection has to finish before create is called, because create copies the current field values.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection.camel;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.CapturingConnectionFactory;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingSystem;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.camel.component.jms.ConsumerType;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.component.jms.JmsConfiguration;
import org.apache.camel.component.jms.JmsMessageType;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Time;

/**
 * Local JMS component factory.
 */
@Named
@Singleton
public class LocalJmsComponentFactory
    extends ComponentSupport
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.localJmsComponentFactory";

  private final MessagingSystem messaging;

  @Inject
  public LocalJmsComponentFactory(final MessagingSystem messaging) {
    this.messaging = Preconditions.checkNotNull(messaging);
  }

  // JMS
  private int maxConnections = 1;

  /**
   * With the default of 1, the pool shares a single physical connection.
   */
  @Inject
  public void setMaxConnections(@Named(CPREFIX + ".maxConnections:-1}") final int maxConnections) {
    this.maxConnections = maxConnections;
    log.debug("Max connections: {}", maxConnections);
  }

  /**
   * Caps sessions per pooled connection; with one connection this is the total session limit.
   */
  private int maxSessions = 500;

  @Inject
  public void setMaxSessions(@Named(CPREFIX + ".maxSessions:-500}") final int maxSessions) {
    this.maxSessions = maxSessions;
    log.debug("Max sessions: {}", maxSessions);
  }

  /**
   * Converted to milliseconds when the pool is built, so 60s becomes 60000.
   */
  private Time idleConnectionTimeout = Time.seconds(60);

  @Inject
  public void setIdleConnectionTimeout(@Named(CPREFIX + ".idleConnectionTimeout:-60s}") final Time idleConnectionTimeout)
  {
    this.idleConnectionTimeout = idleConnectionTimeout;
    log.debug("Idle connection timeout: {}", idleConnectionTimeout);
  }

  //
  // Camel
  //

  private int minConsumers = 1;

  /**
   * Becomes the concurrent-consumer count, the number of consumers started per route.
   */
  @Inject
  public void setMinConsumers(@Named(CPREFIX + ".minConsumers:-1}") final int minConsumers) {
    this.minConsumers = minConsumers;
    log.debug("Min consumers: {}", minConsumers);
  }

  /**
   * Upper bound the listener container may grow to under load.
   */
  private int maxConsumers = 5;

  @Inject
  public void setMaxConsumers(@Named(CPREFIX + ".maxConsumers:-5}") final int maxConsumers) {
    this.maxConsumers = maxConsumers;
    log.debug("Max consumers: {}", maxConsumers);
  }

  /**
   * Passed to the listener container as its idle-consumer limit.
   */
  private int idleConsumerLimit = 1;

  @Inject
  public void setIdleConsumerLimit(@Named(CPREFIX + ".idleConsumerLimit:-1}") final int idleConsumerLimit) {
    this.idleConsumerLimit = idleConsumerLimit;
    log.debug("Idle consumer limit: {}", idleConsumerLimit);
  }

  /**
   * Passed to the listener container as its idle-task-execution limit.
   */
  private int idleTaskExecutionLimit = 1;

  @Inject
  public void setIdleTaskExecutionLimit(@Named(CPREFIX + ".idleTaskExecutionLimit:-1}") final int idleTaskExecutionLimit) {
    this.idleTaskExecutionLimit = idleTaskExecutionLimit;
    log.debug("Idle task execution limit: {}", idleTaskExecutionLimit);
  }

  private int maxMessagesPerTask = -1;

  /**
   * The placeholder ":--1}" reads as ":-" followed by a default of -1, which the listener
   * container treats as no per-task message limit.
   */
  @Inject
  public void setMaxMessagesPerTask(@Named(CPREFIX + ".maxMessagesPerTask:--1}") final int maxMessagesPerTask) {
    this.maxMessagesPerTask = maxMessagesPerTask;
    log.debug("Max messages per task: {}", maxMessagesPerTask);
  }

  /**
   * Each call builds a fresh configuration, pool and capturing factory, so components from
   * separate calls share no connections.
   */
  public JmsComponent create() {
    JmsConfiguration config = new JmsConfiguration();

    config.setConsumerType(ConsumerType.Default);
    config.setTransacted(false);
    config.setPreserveMessageQos(true);
    config.setAcknowledgementMode(Session.AUTO_ACKNOWLEDGE);
    // Messages travel as JMS BytesMessage bodies.
    config.setJmsMessageType(JmsMessageType.Bytes);

    // setup pooled connection factory
    PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory();
    pooledConnectionFactory.setMaxConnections(maxConnections);
    pooledConnectionFactory.setMaximumActiveSessionPerConnection(maxSessions);
    pooledConnectionFactory.setIdleTimeout(idleConnectionTimeout.toMillisI());

    // and setup the local connection factory
    final CapturingConnectionFactory capturingConnectionFactory = new CapturingConnectionFactory(messaging.getLocalConnectionFactory());
    // Wrapping the local factory records each connection the pool opens; suspend and resume
    // iterate this record.
    pooledConnectionFactory.setConnectionFactory(capturingConnectionFactory);
    config.setConnectionFactory(pooledConnectionFactory);

    config.setConcurrentConsumers(minConsumers);
    config.setMaxConcurrentConsumers(maxConsumers);
    config.setIdleConsumerLimit(idleConsumerLimit);
    config.setIdleTaskExecutionLimit(idleTaskExecutionLimit);
    config.setMaxMessagesPerTask(maxMessagesPerTask);

    // Stopping connections is done here on suspend and resume, alongside the component's own
    // handling of its consumers.
    JmsComponent component = new JmsComponent(config)
    {
      @NonNls
      private final Logger log = LocalJmsComponentFactory.this.log;

      @Override
      protected void doSuspend() throws Exception {
        log.debug("Suspending");
        // need to stop connections manually
        for (Connection connection : capturingConnectionFactory.getConnections()) {
          try {
            // Only started connections are stopped. A connection whose type cannot be checked is
            // stopped anyway.
            if (isConnectionStarted(connection)) {
              log.debug("Stopping connection: {}", connection);
              connection.stop();
            }
          }
          catch (Exception e) {
            // A failure on one connection is logged and the loop goes on to the rest.
            log.warn("Failed to stop connection; ignoring", e);
          }
        }
        // Connections are stopped before the superclass suspends the component.
        super.doSuspend();
      }

      @Override
      protected void doResume() throws Exception {
        log.debug("Resuming");
        // The superclass resumes first, then every captured connection is started, including ones
        // that were not running before the suspend.
        super.doResume();
        // make sure we start any connections which were not previously running
        for (Connection connection : capturingConnectionFactory.getConnections()) {
          try {
            log.debug("Resuming connection: {}", connection);
            connection.start();
          }
          catch (Exception e) {
            log.warn("Failed to start connection; ignoring", e);
          }
        }
      }
    };

    log.debug("Created local JMS Component: {}", component);

    return component;
  }

  /**
   * Only ActiveMQConnection exposes its started flag; any other type reports true.
   */
  private static boolean isConnectionStarted(final Connection connection) {
    if (connection instanceof ActiveMQConnection) {
      return ((ActiveMQConnection)connection).isStarted();
    }
    // assume started if the state can not be determined
    return true;
  }
}

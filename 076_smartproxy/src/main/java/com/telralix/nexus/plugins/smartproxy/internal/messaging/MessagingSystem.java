package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import com.google.inject.ImplementedBy;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.DestinationType;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.broker.ExtBrokerService;

import java.net.URI;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.apache.activemq.broker.TransportConnector;
import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Messaging system.
 *
 */
@ImplementedBy(MessagingSystemImpl.class)
public interface MessagingSystem
    extends Lifecycle
{
  /**
   * Access to the broker service.
   */
  ExtBrokerService getBrokerService();

  /**
   * JMS {@link ConnectionFactory} for local use.
   */
  ConnectionFactory getLocalConnectionFactory();

  /**
   * Add a new SSL connector.
   */
  TransportConnector addSslConnector(URI uri) throws Exception;

  /**
   * Create a new JMS connection factory for a remote JMS connection.
   */
  ConnectionFactory createRemoteConnectionFactory(URI uri, String username, String password) throws Exception;

  /**
   * Lookup a {@link Destination} by type and name.
   */
  Destination getDestination(DestinationType type, String name) throws Exception;

  /**
   * Lookup a {@link Destination} by name and convert to the given type.
   */
  <T extends Destination> T getDestination(Class<T> type, String name) throws Exception;
}

package com.telralix.nexus.plugins.smartproxy.internal.connection.jms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link ConnectionFactory} that remembers the connections it created, so they can be stopped and started
 * together. Connections are held weakly: once the pool drops a closed connection, it is forgotten.
 */
public class CapturingConnectionFactory
    implements ConnectionFactory
{
  private final ConnectionFactory delegate;

  private final Set<Connection> connections = Collections.synchronizedSet(
      Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>()));

  public CapturingConnectionFactory(final ConnectionFactory delegate) {
    this.delegate = checkNotNull(delegate);
  }

  private Connection capture(final Connection connection) {
    connections.add(connection);
    return connection;
  }

  /**
   * A copy of the connections created so far and still held.
   */
  public List<Connection> getConnections() {
    synchronized (connections) {
      return new ArrayList<>(connections);
    }
  }

  @Override
  public Connection createConnection() throws JMSException {
    return capture(delegate.createConnection());
  }

  @Override
  public Connection createConnection(final String userName, final String password) throws JMSException {
    return capture(delegate.createConnection(userName, password));
  }

  @Override
  public JMSContext createContext() {
    return delegate.createContext();
  }

  @Override
  public JMSContext createContext(final String userName, final String password) {
    return delegate.createContext(userName, password);
  }

  @Override
  public JMSContext createContext(final String userName, final String password, final int sessionMode) {
    return delegate.createContext(userName, password, sessionMode);
  }

  @Override
  public JMSContext createContext(final int sessionMode) {
    return delegate.createContext(sessionMode);
  }
}

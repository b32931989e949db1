/*
 * Carries a newly established connection to listeners. The remote node id and the connection come
 * from the shared connection, and the repository id comes from the monitor's handshake response.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import javax.jms.Connection;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Connection established event.
 *
 *
 */
public class ConnectionEstablishedEvent
{
  private final ConnectionMonitor monitor;

  private final SharedConnection shared;

  public ConnectionEstablishedEvent(final ConnectionMonitor monitor,
                                    final SharedConnection shared)
  {
    this.monitor = checkNotNull(monitor);
    this.shared = checkNotNull(shared);
  }

  /**
   * Node-id of the remote node.
   */
  public String getRemoteNodeId() {
    return shared.getNodeId();
  }

  /**
   * Id of the remote repository.
   */
  public String getRemoteRepositoryId() {
    // Throws IllegalStateException if the monitor has no handshake response installed.
    return monitor.getHandshake().getRepository();
  }

  public Connection getConnection() {
    return shared.getConnection();
  }
}

/*
 * Tells listeners that a monitor has lost or dropped its connection. The remote node id comes from
 * the shared connection and the repository id from the monitor's handshake response.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Connection terminated event.
 *
 *
 */
public class ConnectionTerminatedEvent
{
  private final ConnectionMonitor monitor;

  private final SharedConnection shared;

  public ConnectionTerminatedEvent(final ConnectionMonitor monitor,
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
    // The monitor's handshake must still be installed, else getHandshake throws
    // IllegalStateException.
    return monitor.getHandshake().getRepository();
  }
}

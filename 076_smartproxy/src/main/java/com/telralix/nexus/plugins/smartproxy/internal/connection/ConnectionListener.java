/*
 * Receives a monitor's connect and terminate events; the monitor logs any exception thrown and
 * still notifies the remaining listeners.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

/**
 * Connection listener.
 *
 *
 */
public interface ConnectionListener
{
  void onConnectionEstablished(ConnectionEstablishedEvent event) throws Exception;

  void onConnectionTerminated(ConnectionTerminatedEvent event) throws Exception;
}

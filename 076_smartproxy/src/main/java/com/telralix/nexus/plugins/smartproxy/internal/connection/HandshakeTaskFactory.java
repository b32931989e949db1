/*
 * Creates the HandshakeTask that a monitor schedules for each handshake attempt.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

public interface HandshakeTaskFactory {
  HandshakeTask create(ConnectionMonitor monitor);
}

/*
 * Creates a ConnectionMonitor for the given repository id.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

public interface ConnectionMonitorFactory {
  ConnectionMonitor create(String repoId);
}

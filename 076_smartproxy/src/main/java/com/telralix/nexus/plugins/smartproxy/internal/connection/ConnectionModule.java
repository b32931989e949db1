/*
 * Binds the two task classes and the two connection classes to the factory interfaces that create
 * them, with the @Assisted constructor arguments supplied from each create method's parameters.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import org.sonatype.sisu.goodies.inject.ModuleSupport;

public class ConnectionModule
    extends ModuleSupport
{
  @Override
  protected void configure() {
    bindFactory(HandshakeTask.class, HandshakeTaskFactory.class);
    bindFactory(ConnectTask.class, ConnectTaskFactory.class);

    bindFactory(ConnectionMonitor.class, ConnectionMonitorFactory.class);
    bindFactory(SharedConnection.class, SharedConnectionFactory.class);
  }
}

package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.telralix.nexus.plugins.smartproxy.internal.messaging.broker.ExtBrokerPluginSupport;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Broker plugin letting remote nodes connect only with the token of a handshake: the user name is the node id,
 * the password the token encrypted with the node's private key (see {@link HandshakeServer#login}). Connections
 * over the in-JVM transport are the local node's own and pass.
 */
@Named
@Singleton
public class HandshakeBrokerPlugin
    extends ExtBrokerPluginSupport
{
  private final Provider<HandshakeServer> handshakeServer;

  @Inject
  public HandshakeBrokerPlugin(final Provider<HandshakeServer> handshakeServer) {
    this.handshakeServer = checkNotNull(handshakeServer);
  }

  private static boolean isLocal(final ConnectionContext context) {
    String address = context.getConnection() != null ? context.getConnection().getRemoteAddress() : null;
    return address != null && address.startsWith("vm://");
  }

  @Override
  public void addConnection(final ConnectionContext context, final ConnectionInfo info) throws Exception {
    if (!isLocal(context)) {
      try {
        handshakeServer.get().login(info.getUserName(), info.getPassword());
      }
      catch (Exception e) {
        log.warn("Refused connection of: {}; {}", info.getUserName(), e.toString());
        throw new SecurityException("Connection refused for: " + info.getUserName(), e);
      }
    }
    super.addConnection(context, info);
  }

  @Override
  public void removeConnection(final ConnectionContext context, final ConnectionInfo info, final Throwable error)
      throws Exception
  {
    super.removeConnection(context, info, error);
    if (!isLocal(context) && info.getUserName() != null) {
      handshakeServer.get().logout(info.getUserName());
    }
  }
}

package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.plugins.smartproxy.internal.LocalNodeAccess;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingSystem;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.sonatype.sisu.goodies.thread.RunnableSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Connects via the remote broker, on behalf of a {@link SharedConnection}.
 *
 *
 */
@Named
public class ConnectTask
    extends RunnableSupport
{
  private final MessagingSystem messaging;

  private final LocalNodeAccess localNode;

  private final SharedConnection connection;

  private final HandshakeResponse handshake;

  @Inject
  public ConnectTask(final MessagingSystem messaging,
                     final LocalNodeAccess localNode,
                     final @Assisted SharedConnection connection,
                     final @Assisted HandshakeResponse handshake)
  {
    this.messaging = checkNotNull(messaging);
    this.localNode = checkNotNull(localNode);
    this.connection = checkNotNull(connection);
    this.handshake = checkNotNull(handshake);
  }

  /**
   * Takes the node id and URI from the handshake response. Any exception here, including a node-id
   * mismatch, reaches onFailure and is reported to the shared connection.
   */
  @Override
  protected void doRun() throws Exception {
    // The node id must be non-null here, because equals is called on it.
    String nodeId = handshake.getNode();
    URI uri = handshake.getUri();
    log.debug("Attempting connect to node: {}, via: {}", nodeId, uri);

    // validate settings, node-id must match the connection's node-id
    checkState(nodeId.equals(connection.getNodeId()));

    // create a connection factory for the requested repository
    ConnectionFactory factory = messaging.createRemoteConnectionFactory(
        uri,
        localNode.getId(),
        handshake.getEncryptedToken()
    );

    // create a connection
    Connection jmsConnection = factory.createConnection();

    try {
      // attach exception listener to detect connection failures
      jmsConnection.setExceptionListener(new ExceptionListener()
      {
        // Called by the JMS provider after start. From then on, failures reach the wrapper through
        // this path, not through onFailure.
        @Override
        public void onException(final JMSException cause) {
          log.warn("Connection failure: " + cause, cause);
          // tell our connection wrapper things have gone sour
          connection.failed(cause);
        }
      });

      // finally start the connection
      log.debug("Starting connection: {}", jmsConnection);
      // The connection is started before it is handed over, so the wrapper never receives a
      // connection that has not started.
      jmsConnection.start();
    }
    catch (Exception e) {
      // release the connection that was never handed over
      try {
        jmsConnection.close();
      }
      catch (JMSException closeFailure) {
        log.debug("Failed to close connection: {}", jmsConnection, closeFailure);
      }
      throw e;
    }
    log.info("Connection established to: {}", uri);

    // inform our connection wrapper we are connected, must be done last
    connection.established(jmsConnection);
  }

  /**
   * Covers every exception thrown from doRun, including the checkState mismatch and a failure to
   * create the connection.
   */
  @Override
  protected void onFailure(final Throwable cause) {
    // notify the connection wrapper of the error
    connection.failed(cause);
  }
}

package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeClient;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.thread.RunnableSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Executes the handshake on behalf of a {@link ConnectionMonitor}.
 *
 *
 */
@Named
public class HandshakeTask
    extends RunnableSupport
{
  private final ConnectionManager owner;

  private final HandshakeClient handshakeClient;

  private final ConnectionMonitor monitor;

  @Inject
  public HandshakeTask(final ConnectionManager owner,
                       final HandshakeClient handshakeClient,
                       final @Assisted ConnectionMonitor monitor)
  {
    this.owner = checkNotNull(owner);
    this.handshakeClient = checkNotNull(handshakeClient);
    this.monitor = checkNotNull(monitor);
  }

  /**
   * Any exception goes to onFailure, which schedules a retry.
   */
  @Override
  protected void doRun() throws Exception {
    String repoId = monitor.getRepositoryId();
    log.debug("Attempting handshake for: {}", repoId);

    // send the handshake
    HandshakeResponse result = handshakeClient.handshake(repoId);

    // audit response
    if (log.isTraceEnabled()) {
      // Trace logs the whole response; debug logs only the listed fields.
      log.trace("Handshake response: {}", result);
    }
    else if (log.isDebugEnabled()) {
      log.debug("Handshake response: status={}, failure={}, node={}, repository={}, fingerprint={}, uri={}",
          result.getStatus(),
          result.getFailure(),
          result.getNode(),
          result.getRepository(),
          result.getCertificateFingerprint(),
          result.getUri()
      );
    }

    // update monitor
    monitor.setHandshake(result);

    // start the shared connection
    if (result.isEnabled()) {
      String nodeId = result.getNode();
      log.debug("Remote node-id: {}", nodeId);

      // Created on demand and shared by every monitor whose repository lives on this node.
      SharedConnection connection = owner.getConnection(nodeId);

      // update the connection with the response
      connection.connect(result);

      // bind the monitor to the connection
      connection.attach(monitor);
    }
    else {
      // reschedule the attempt, see monitor#handshake() for delay computation
      monitor.handshake();
    }
  }

  /**
   * handshakeAttempts is at least 1 by now, so this retry waits retryDelay.
   */
  @Override
  protected void onFailure(final Throwable cause) {
    // reschedule the attempt on failure, see monitor#handshake() for delay computation
    monitor.handshake();
  }
}

/*
 * Unchecked exception signalling that no trusted certificate exists for a node id, which it keeps
 * and puts in the message. A null id fails checkNotNull after the message is built.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Exception thrown when no trusted certificate is recognized for a node.
 */
public class NoTrustCertificateException
    extends RuntimeException
{
  private final String nodeId;

  public NoTrustCertificateException(final String nodeId) {
    super(renderMessage(nodeId));
    this.nodeId = checkNotNull(nodeId);
  }

  public String getNodeId() {
    return nodeId;
  }

  private static String renderMessage(final String nodeId) {
    return String.format("No trusted certificate found for node: %s", nodeId);
  }
}

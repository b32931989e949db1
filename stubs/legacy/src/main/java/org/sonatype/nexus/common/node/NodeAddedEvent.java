/*
 * Stand-in for the older host's node API: a node joined the cluster.
 */
package org.sonatype.nexus.common.node;

public class NodeAddedEvent
{
  private final String nodeId;

  public NodeAddedEvent(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getNodeId() {
    return nodeId;
  }
}

/*
 * Stand-in for the older host's node API: a node left the cluster.
 */
package org.sonatype.nexus.common.node;

public class NodeRemovedEvent
{
  private final String nodeId;

  public NodeRemovedEvent(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getNodeId() {
    return nodeId;
  }
}

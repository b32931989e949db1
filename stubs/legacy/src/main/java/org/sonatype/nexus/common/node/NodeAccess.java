/*
 * Stand-in for the older host's node API: this node and the members of its cluster.
 */
package org.sonatype.nexus.common.node;

import java.util.Set;

public interface NodeAccess
{
  /**
   * The id of this node.
   */
  String getId();

  boolean isClustered();

  /**
   * The ids of all nodes of the cluster, this one included.
   */
  Set<String> getMemberIds();

  /**
   * True on the node that joined the cluster first.
   */
  boolean isOldestNode();
}

/*
 * Stand-in for the host's node heartbeat: what a server node of a cluster last recorded of itself.
 */
package org.sonatype.nexus.node.datastore;

import java.util.Map;

public interface NodeHeartbeat
{
  String hostname();

  /**
   * Facts of the node: nodeId, clustered, version.
   */
  Map<String, Object> nodeInfo();
}

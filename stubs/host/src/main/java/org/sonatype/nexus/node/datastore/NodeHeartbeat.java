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

  /**
   * When the node recorded this heartbeat.
   */
  default java.time.OffsetDateTime heartbeatTime() {
    throw new UnsupportedOperationException("No heartbeat time recorded");
  }
}

/*
 * Stand-in for the host's node heartbeats: this node records when it was last alive (with its id, version and
 * whether it is clustered); the active nodes are those whose last heartbeat is recent.
 */
package org.sonatype.nexus.node.datastore;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.NodeAccess;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NodeHeartbeatManager
{
  private final NodeAccess nodeAccess;

  private final ApplicationVersion applicationVersion;

  private final int activeSeconds;

  private final Map<String, Beat> beats = new ConcurrentHashMap<>();

  private record Beat(String hostname, Map<String, Object> nodeInfo, OffsetDateTime heartbeatTime)
      implements NodeHeartbeat
  {
  }

  public NodeHeartbeatManager(
      final NodeAccess nodeAccess,
      final ApplicationVersion applicationVersion,
      @Value("${nexus.heartbeat.interval:600}") final int activeSeconds)
  {
    this.nodeAccess = nodeAccess;
    this.applicationVersion = applicationVersion;
    this.activeSeconds = activeSeconds;
  }

  public void writeHeartbeat() {
    String hostname;
    try {
      hostname = java.net.InetAddress.getLocalHost().getHostName();
    }
    catch (java.io.IOException e) {
      hostname = "localhost";
    }
    beats.put(nodeAccess.getId(), new Beat(hostname, Map.of("nodeId", nodeAccess.getId(), "clustered",
        nodeAccess.isClustered(), "version", applicationVersion.getVersion()), OffsetDateTime.now()));
  }

  public Collection<NodeHeartbeat> getActiveNodeHeartbeatData() {
    OffsetDateTime since = OffsetDateTime.now().minusSeconds(activeSeconds);
    return beats.values().stream().filter(beat -> beat.heartbeatTime().isAfter(since))
        .map(NodeHeartbeat.class::cast).toList();
  }
}

/*
 * Stand-in for the host's node heartbeats: this node records when it was last alive (with its id, version and
 * whether it is clustered) in the table node_heartbeat of the data store (made by its migration step), at start and
 * then every few seconds, dropping its own beats older than the active interval; the active nodes are those whose
 * last heartbeat is recent.
 */
package org.sonatype.nexus.node.datastore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

@Component
@ManagedLifecycle(phase = SERVICES)
public class NodeHeartbeatManager
    extends LifecycleSupport
{
  /**
   * Seconds between two beats: well within the shortest active interval the readers use (60 seconds).
   */
  private static final int BEAT_SECONDS = 10;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final NodeAccess nodeAccess;

  private final ApplicationVersion applicationVersion;

  private final int activeSeconds;

  private final MyBatisDataStore dataStore;

  private final PeriodicJobService periodicJobService;

  private PeriodicJob beats;

  private record Beat(String hostname, Map<String, Object> nodeInfo, OffsetDateTime heartbeatTime)
      implements NodeHeartbeat
  {
  }

  public NodeHeartbeatManager(
      final NodeAccess nodeAccess,
      final ApplicationVersion applicationVersion,
      @Value("${nexus.heartbeat.interval:600}") final int activeSeconds,
      final MyBatisDataStore dataStore,
      final PeriodicJobService periodicJobService)
  {
    this.nodeAccess = nodeAccess;
    this.applicationVersion = applicationVersion;
    this.activeSeconds = activeSeconds;
    this.dataStore = dataStore;
    this.periodicJobService = periodicJobService;
  }

  @Override
  protected void doStart() {
    writeHeartbeat();
    beats = periodicJobService.schedule(this::writeHeartbeat, BEAT_SECONDS);
  }

  @Override
  protected void doStop() {
    beats.close();
  }

  public void writeHeartbeat() {
    String hostname;
    try {
      hostname = java.net.InetAddress.getLocalHost().getHostName();
    }
    catch (java.io.IOException e) {
      hostname = "localhost";
    }
    OffsetDateTime now = OffsetDateTime.now();
    try (Connection connection = dataStore.openConnection();
         PreparedStatement insert = connection.prepareStatement(
             "INSERT INTO node_heartbeat (node_id, hostname, node_info, heartbeat_time) VALUES (?, ?, ?, ?)");
         PreparedStatement prune = connection.prepareStatement(
             "DELETE FROM node_heartbeat WHERE node_id = ? AND heartbeat_time < ?")) {
      insert.setString(1, nodeAccess.getId());
      insert.setString(2, hostname);
      insert.setString(3, MAPPER.writeValueAsString(Map.of("nodeId", nodeAccess.getId(), "clustered",
          nodeAccess.isClustered(), "version", applicationVersion.getVersion())));
      insert.setObject(4, now);
      insert.executeUpdate();
      prune.setString(1, nodeAccess.getId());
      prune.setObject(2, now.minusSeconds(activeSeconds));
      prune.executeUpdate();
    }
    catch (SQLException | java.io.IOException e) {
      log.warn("Heartbeat of node {} not written: {}", nodeAccess.getId(), e.getMessage());
    }
  }

  /**
   * The last heartbeat of each node that beat within the active interval.
   */
  public Collection<NodeHeartbeat> getActiveNodeHeartbeatData() {
    List<NodeHeartbeat> active = new ArrayList<>();
    try (Connection connection = dataStore.openConnection();
         PreparedStatement select = connection.prepareStatement(
             "SELECT hostname, node_info, heartbeat_time FROM node_heartbeat h WHERE heartbeat_time >= ?"
                 + " AND heartbeat_time = (SELECT MAX(heartbeat_time) FROM node_heartbeat l WHERE l.node_id = h.node_id)")) {
      select.setObject(1, OffsetDateTime.now().minusSeconds(activeSeconds));
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          active.add(new Beat(rows.getString(1), MAPPER.readValue(rows.getString(2),
              new TypeReference<Map<String, Object>>() { }), rows.getObject(3, OffsetDateTime.class)));
        }
      }
    }
    catch (SQLException | java.io.IOException e) {
      log.warn("Heartbeats not read: {}", e.getMessage());
    }
    return active;
  }
}

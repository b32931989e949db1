package com.telralix.nexus.self.hosted.distributed;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.OffsetDateTime;
import java.util.Map;

import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import com.telralix.nexus.distributed.supportzip.SupportZipManager;
import com.telralix.nexus.self.hosted.state.ClusteringStateContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A clustered node of the professional edition (put there by this test): the deployment validator runs at start,
 * and the node's heartbeats tell the cluster that it is active.
 */
class ClusteredDeploymentProTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("nexus.datastore.clustered.enabled", "true");
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    System.clearProperty("nexus.datastore.clustered.enabled");
  }

  @Test
  void theNodeStartsClusteredAndTellsTheUi() {
    assertTrue(server.context().getBeanNamesForType(ClusteredDeploymentValidator.class).length > 0);

    Map<String, Object> state = server.context().getBean(ClusteringStateContributor.class).getState();

    assertEquals(Map.of("isClustered", true, "workDirectory", dataDir.toFile().getAbsolutePath()),
        state.get("clustering"));
  }

  @Test
  void theSupportZipListsThisNodeAsActive() {
    String nodeId = server.context().getBean(NodeAccess.class).getId();

    assertTrue(server.context().getBean(SupportZipManager.class).getActiveNodesSupportZipInfo().stream()
        .map(SupportZipInfoData::getNodeId).toList().contains(nodeId));
  }

  @Test
  void aNodeOfAnotherVersionInTheClusterStopsTheStart() throws Exception {
    try (Connection connection = server.context().getBean(DataSessionSupplier.class).openConnection("nexus");
         PreparedStatement insert = connection.prepareStatement("INSERT INTO node_heartbeat"
             + " (node_id, hostname, node_info, heartbeat_time) VALUES ('old-node', 'old-host', ?, ?)")) {
      insert.setString(1, "{\"nodeId\":\"old-node\",\"clustered\":true,\"version\":\"0.9\"}");
      insert.setObject(2, OffsetDateTime.now());
      insert.executeUpdate();
    }

    IllegalStateException refused = assertThrows(IllegalStateException.class, () -> TestServer.start(dataDir, true));
    assertTrue(refused.getMessage().contains("Node ID: old-node Version: 0.9"), refused.getMessage());
  }
}

package com.telralix.nexus.self.hosted.distributed;

import java.nio.file.Path;
import java.util.Map;

import com.telralix.nexus.self.hosted.state.ClusteringStateContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A clustered node of the professional edition (put there by this test): the deployment validator runs at start.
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
}

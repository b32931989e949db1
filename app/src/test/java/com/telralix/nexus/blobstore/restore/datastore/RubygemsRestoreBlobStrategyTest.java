package com.telralix.nexus.blobstore.restore.datastore;

import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Gems of a RubyGems hosted repository whose database records were dropped are restored from their blobs by the
 * repair plan and execute tasks, through the RubyGems restore strategy.
 */
class RubygemsRestoreBlobStrategyTest
{
  @TempDir
  Path dataDir;

  @Test
  void gemsWhoseRecordsWereDroppedAreRestored() throws Exception {
    try (TestServer server = TestServer.start(dataDir, true)) {
      server.createHosted("rubygems", "gems");
      Map<String, byte[]> gems = Map.of("/gems/alpha-1.0.0.gem", "alpha".getBytes(StandardCharsets.UTF_8),
          "/gems/beta-2.1.0-java.gem", "beta".getBytes(StandardCharsets.UTF_8));
      for (Map.Entry<String, byte[]> gem : gems.entrySet()) {
        assertEquals(201, server.send(server.request("/repository/gems" + gem.getKey())
            .PUT(BodyPublishers.ofByteArray(gem.getValue()))).statusCode());
      }
      try (Connection connection = server.context().getBean(DataSessionSupplier.class).openConnection("nexus");
           Statement statement = connection.createStatement()) {
        statement.executeUpdate("DELETE FROM rubygems_asset");
        statement.executeUpdate("DELETE FROM rubygems_asset_blob");
      }
      assertEquals(404, server.send(server.request("/repository/gems/gems/alpha-1.0.0.gem").GET()).statusCode());

      assertEquals(TaskState.OK, server.runTask("blobstore.planReconciliation",
          "repositoryName", "gems", "onlyNotify", "false"));
      assertEquals(TaskState.OK, server.runTask("blobstore.executeReconciliationPlan"));

      for (Map.Entry<String, byte[]> gem : gems.entrySet()) {
        assertArrayEquals(gem.getValue(), HttpClient.newHttpClient().send(
            server.request("/repository/gems" + gem.getKey()).GET().build(), BodyHandlers.ofByteArray()).body());
      }
    }
  }
}

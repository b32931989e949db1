/*
 * Starts professional-edition servers on a fresh data folder for each test. The first test checks
 * that a new folder is migrated to the newest version with every repeatable step and two index
 * steps applied. The second test saves the settings behind the Crowd class and the user token
 * settings, closes the server, and starts another on the same folder. It then reads both settings
 * back, and takes the application password from the Crowd bean rather than from REST.
 */
package org.sonatype.nexus.datastore;

import java.nio.file.Path;
import java.sql.Connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.repository.swift.internal.store.upgrade.SwiftBrowseNodeIndexMigrationStep_2_97;
import com.telralix.nexus.repository.terraform.internal.store.upgrade.TerraformBrowseNodeIndexMigrationStep_2_80;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server started with the professional edition put there by this test: the migration steps on a new data
 * folder, and the plugins' settings (kept as capabilities with their secrets) after a restart.
 */
class KeptStateProTest
{
  /**
   * An instance field, so each test gets its own folder; the restart test uses the same folder for
   * both starts.
   */
  @TempDir
  Path dataDir;

  @AfterEach
  void clear() {
    // The restart test sets this property outside its servers, so it is cleared here to keep it
    // from reaching later tests in the JVM.
    System.clearProperty("nexus.usertoken.restapi.enabled");
  }

  @Test
  void aNewDataFolderGetsEveryMigrationStep() throws Exception {
    try (TestServer server = TestServer.start(dataDir, true)) {
      UpgradeManager upgradeManager = server.context().getBean(UpgradeManager.class);
      // A new folder must reach the highest migration version during its first start.
      assertEquals(upgradeManager.getMaxMigrationVersion(), upgradeManager.getCurrentVersion());
      // Each repeatable step bean must be recorded as applied; its class name is the failure
      // message.
      server.context().getBeanProvider(RepeatableDatabaseMigrationStep.class).forEach(step ->
          assertTrue(upgradeManager.isMigrationApplied(step.getClass()), step.getClass().getName()));
      try (Connection connection = server.context().getBean(DataSessionSupplier.class).openConnection("nexus")) {
        // The migration step classes are used only for their indexExists check against the "nexus"
        // store connection.
        assertTrue(new SwiftBrowseNodeIndexMigrationStep_2_97()
            .indexExists(connection, "swift_browse_node", "uk_swift_browse_node_parent_display"));
        assertTrue(new TerraformBrowseNodeIndexMigrationStep_2_80()
            .indexExists(connection, "terraform_browse_node", "idx_terraform_browse_node_asset_id"));
      }
    }
  }

  @Test
  void crowdAndUserTokenSettingsAreKeptOverARestart() throws Exception {
    // Set before both starts, so the user token endpoints exist on the first server and again
    // after the restart.
    System.setProperty("nexus.usertoken.restapi.enabled", "true");
    String crowd = "{\"enabled\":true,\"realmActive\":true,\"applicationName\":\"nexus\",\"applicationPassword\":"
        + "\"secret\",\"url\":\"http://127.0.0.1:9/crowd\",\"useTrustStoreForUrl\":false,\"timeout\":5}";
    // try-with-resources closes the first server before the second starts on the same folder;
    // close also clears the port and folder properties.
    try (TestServer server = TestServer.start(dataDir, true)) {
      // json asserts 200, so a refused save fails here rather than at the reads after the restart.
      server.json(server.rest("/v1/security/atlassian-crowd").PUT(body(crowd)));
      server.json(server.rest("/v1/security/user-tokens").PUT(body(
          "{\"enabled\":true,\"protectContent\":true,\"expirationEnabled\":true,\"expirationDays\":10}")));
    }

    try (TestServer server = TestServer.start(dataDir, true)) {
      JsonNode settings = server.json(server.rest("/v1/security/atlassian-crowd"));
      assertEquals("http://127.0.0.1:9/crowd", settings.get("url").asText());
      assertEquals("nexus", settings.get("applicationName").asText());
      // The password is checked through the bean because the REST answer is not relied on to
      // return it; this shows the secret was stored and could be decrypted after the restart.
      assertEquals("secret", server.context().getBean(Crowd.class).configuration().getApplicationPassword());
      JsonNode userTokens = server.json(server.rest("/v1/security/user-tokens"));
      // The enabled flag survives the restart even though the licence is refused.
      assertTrue(userTokens.get("enabled").asBoolean(), userTokens.toString());
      assertEquals(10, userTokens.get("expirationDays").asInt());
    }
  }
}

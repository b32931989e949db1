package com.telralix.nexus.plugins.healthcheck;

import java.nio.file.Path;

import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The health check EULA is kept in the key-value store of the server that accepted it, over a restart, and not
 * shared with another server of the same user.
 */
class HealthCheckEulaTest
{
  @TempDir
  Path dataDir;

  @Test
  void theEulaAcceptedByOneServerStaysWithItAndIsNotAcceptedForAnother() throws Exception {
    try (TestServer server = TestServer.start(dataDir.resolve("first"), false)) {
      assertEquals(204, server.send(server.rest("/internal/ui/healthcheck/eula").PUT(body(""))).statusCode());
    }
    try (TestServer server = TestServer.start(dataDir.resolve("first"), false)) {
      assertTrue(server.context().getBean(EulaService.class).isEulaAccepted());
    }
    try (TestServer server = TestServer.start(dataDir.resolve("second"), false)) {
      assertFalse(server.context().getBean(EulaService.class).isEulaAccepted());
    }
  }
}

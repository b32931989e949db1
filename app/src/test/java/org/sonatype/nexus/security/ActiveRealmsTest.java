package org.sonatype.nexus.security;

import java.nio.file.Path;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Only the realms of the realm configuration authenticate the users of the started server.
 */
class ActiveRealmsTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void aRealmRemovedFromTheActiveListNoLongerAuthenticates() throws Exception {
    assertEquals(200, server.send(server.rest("/beta/data-store/")).statusCode());

    assertEquals(200, server.send(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(TestServer.body("{\"configurationXOs\":[{\"configurationTypeId\":\"realm\",\"realmNames\":[]}]}")))
        .statusCode());

    assertEquals(401, server.send(server.rest("/beta/data-store/")).statusCode());
  }
}

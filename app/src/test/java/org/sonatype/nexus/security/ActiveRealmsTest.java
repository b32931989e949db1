package org.sonatype.nexus.security;

import java.nio.file.Path;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.security.internal.AuthenticatingRealmImpl;
import org.sonatype.nexus.security.realm.RealmManager;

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
    RealmManager realms = server.context().getBean(RealmManager.class);
    assertEquals(200, server.send(server.rest("/beta/data-store/")).statusCode());

    realms.enableRealm(AuthenticatingRealmImpl.NAME, false);
    try {
      assertEquals(401, server.send(server.rest("/beta/data-store/")).statusCode());
    }
    finally {
      realms.enableRealm(AuthenticatingRealmImpl.NAME, true);
    }
    assertEquals(200, server.send(server.rest("/beta/data-store/")).statusCode());
  }
}

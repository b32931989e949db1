package com.telralix.nexus.licensing.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;


import com.telralix.nexus.licensing.ext.internal.LicenseExpirySupport;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Licence enforcement in the server started with the professional edition put there by this test: no licence is
 * installed, so the licence is required and invalid.
 */
class LicensingProTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void onlyLicenceAndSupportPathsPassWithoutAValidLicence() throws Exception {
    assertEquals(402, status("/service/rest/v1/tasks"));
    assertEquals(402, status("/repository/maven-releases/a.jar"));
    assertNotEquals(402, status("/service/rest/v1/system/license"));
    assertNotEquals(402, status("/static/rapture/app.js"));
  }

  /**
   * The status of a request of the path to the server's own HTTP port, as the admin user.
   */
  private static int status(final String path) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.serverUrl() + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes()))
        .build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  @Test
  void licenceFactsAreRefused() {
    assertThrows(LicensingException.class, () -> server.context().getBean(LicenseUtil.class).getFingerprint());
    assertThrows(LicensingException.class,
        () -> server.context().getBean(LicenseExpirySupport.class).getDaysUntilExpiration());
  }

  @Test
  void licensingPrivilegesAreContributed() {
    SecurityConfigurationManager security = server.context().getBean(SecurityConfigurationManager.class);

    assertEquals("delete", security.readPrivilege("nx-licensing-uninstall").getProperties().get("actions"));
  }
}

package com.telralix.nexus.ahc;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.ahc.internal.AssetFinder;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository application scans: their privileges join the server only with the app scan feature flag on; the
 * rules by which the latest version of a repository path's component is picked for a scan.
 */
class RepositoryApplicationScanTest
{
  @TempDir
  Path dataDir;

  @Test
  void thePrivilegesJoinTheServerWithTheFeatureFlagOn() throws Exception {
    try (TestServer server = TestServer.start(dataDir.resolve("off"), false)) {
      assertTrue(scanPrivileges(server).isEmpty());
    }
    System.setProperty("nexus.app.scan.enabled", "true");
    try (TestServer server = TestServer.start(dataDir.resolve("on"), false)) {
      assertEquals(Set.of("nx-repository-application-scan-read", "nx-repository-application-scan-update",
          "nx-repository-application-scan-delete", "nx-repository-application-scan-execute"), scanPrivileges(server));
      assertEquals("repositoryapplicationscan",
          server.context().getBean(SecurityConfigurationManager.class)
              .readPrivilege("nx-repository-application-scan-execute").getProperties().get("domain"));
    }
    finally {
      System.clearProperty("nexus.app.scan.enabled");
    }
  }

  @Test
  void theLatestVersionOfOneArtifactIsPicked() throws Exception {
    ComponentIdentifier v2 = maven("org.acme", "kit", "1.10.0");
    ComponentIdentifier v1 = maven("org.acme", "kit", "1.9.0");
    assertEquals(v2, AssetFinder.getLatestVersion(Set.of(v1, v2)));
    assertThrows(BadRequestException.class, () -> AssetFinder.validate(Set.of(v1, maven("org.acme", "tool", "1.0"))));
    assertNull(AssetFinder.toComponentIdentifier("maven", Map.of("groupId", "org.acme", "artifactId", "kit")));
  }

  private static ComponentIdentifier maven(final String group, final String artifact, final String version) {
    return AssetFinder.toComponentIdentifier("maven",
        Map.of("groupId", group, "artifactId", artifact, "version", version));
  }

  private static Set<String> scanPrivileges(final TestServer server) {
    return server.context().getBean(SecurityConfigurationManager.class).listPrivileges().stream()
        .map(CPrivilege::getId)
        .filter(id -> id.startsWith("nx-repository-application-scan"))
        .collect(Collectors.toSet());
  }
}

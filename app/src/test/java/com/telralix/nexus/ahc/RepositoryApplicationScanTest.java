/*
 * Covers repository application scans in three ways. The first test checks that the four scan
 * privileges appear only when a system property is set before the server starts. The second runs a
 * full scan against a stub policy server: it configures the policy connection, creates the hosted
 * NuGet repository, defines a scan over REST and uploads two versions. It then waits for two
 * evaluations and reads the scan back. The third checks the asset finder's static version helpers.
 * The property is cleared in finally blocks so it cannot leak into later tests.
 */
package com.telralix.nexus.ahc;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.ahc.internal.AssetFinder;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.repository.nuget.internal.NugetDefaultRepositoriesContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import stubs.iqserver.PolicyServer;

import static com.telralix.nexus.tags.TestServer.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository application scans: their privileges join the server only with the app scan feature flag on; uploads
 * of a component whose scan is set are scanned and evaluated by the policy server, the result kept with the scan;
 * the rules by which the latest version of a repository path's component is picked for a scan.
 */
class RepositoryApplicationScanTest
{
  @TempDir
  Path dataDir;

  @Test
  void thePrivilegesJoinTheServerWithTheFeatureFlagOn() throws Exception {
    // Each server gets its own subdirectory, since two servers start within the one test.
    try (TestServer server = TestServer.start(dataDir.resolve("off"), false)) {
      assertTrue(scanPrivileges(server).isEmpty());
    }
    // The first server started without the property and had none of the privileges; this second
    // one starts with it set.
    System.setProperty("nexus.app.scan.enabled", "true");
    try (TestServer server = TestServer.start(dataDir.resolve("on"), false)) {
      assertEquals(Set.of("nx-repository-application-scan-read", "nx-repository-application-scan-update",
          "nx-repository-application-scan-delete", "nx-repository-application-scan-execute"), scanPrivileges(server));
      // The execute privilege is stored under the repositoryapplicationscan domain, read from its
      // properties.
      assertEquals("repositoryapplicationscan",
          server.context().getBean(SecurityConfigurationManager.class)
              .readPrivilege("nx-repository-application-scan-execute").getProperties().get("domain"));
    }
    finally {
      System.clearProperty("nexus.app.scan.enabled");
    }
  }

  @Test
  void uploadsOfAComponentWithAScanAreScannedByThePolicyServerAndTheResultIsKept() throws Exception {
    // Stub settings: one user matching the credentials configured on the connector below, and the
    // application shop that the scan names.
    Properties settings = new Properties();
    settings.setProperty("users", "admin:secret");
    settings.setProperty("applications", "shop");
    System.setProperty("nexus.app.scan.enabled", "true");
    // Both resources close in reverse order when the block ends, the test server before the stub.
    try (PolicyServer iq = new PolicyServer(0, settings); TestServer server = TestServer.start(dataDir, false)) {
      server.context().getBean(ClmConnector.class).configure(new ClmConfiguration().withUrl(iq.url())
          .withAuthenticationType(ClmAuthenticationType.USER).withUsername("admin").withPassword("secret"), true);
      server.context().getBean(RepositoryManager.class).create(server.context()
          .getBean(NugetDefaultRepositoriesContributor.class).getRepositoryConfigurations().get(0));
      String scans = "/v1/repository-application-scans/nuget-hosted";
      // A scan with only a name is refused with 400. After Java and JSON unescaping, the full
      // definition's trigger pattern is Acme\.Lib/.*, which matches paths under the package name.
      assertEquals(400, server.send(server.rest(scans).PUT(body("{\"name\":\"Acme.Lib\"}"))).statusCode());
      assertEquals(204, server.send(server.rest(scans).PUT(body("{\"name\":\"Acme.Lib\",\"applicationPublicId\":"
          + "\"shop\",\"stageTypeId\":\"build\",\"scanTargetRegex\":\".*\",\"scanTriggerRegexes\":"
          + "[\"Acme\\\\.Lib/.*\"]}"))).statusCode());

      // Two uploads, 1.0.0 and then 1.1.0, each expected to cause one evaluation for shop.
      for (String version : List.of("1.0.0", "1.1.0")) {
        assertEquals(201, server.send(server.request("/repository/nuget-hosted/")
            .PUT(BodyPublishers.ofByteArray(nupkg(version)))).statusCode());
      }
      // Waits up to about ten seconds (100 polls at 100 ms), because the evaluations happen after
      // the upload has answered.
      for (int i = 0; i < 100 && iq.evaluationCount("shop") < 2; i++) {
        Thread.sleep(100);
      }
      assertEquals(2, iq.evaluationCount("shop"));
      JsonNode scan = server.json(server.rest(scans)).get(0);
      // The last evaluated version is the later upload; the scan's JSON is passed as the failure
      // message.
      assertEquals("1.1.0", scan.get("componentLastEvaluatedVersion").asText(), scan.toString());
      assertFalse(scan.get("lastScanId").isNull(), scan.toString());
    }
    finally {
      System.clearProperty("nexus.app.scan.enabled");
    }
  }

  @Test
  void theLatestVersionOfOneArtifactIsPicked() throws Exception {
    // 1.10.0 is picked over 1.9.0, so versions compare by their numeric parts; as plain text,
    // 1.9.0 would sort last.
    ComponentIdentifier v2 = maven("org.acme", "kit", "1.10.0");
    ComponentIdentifier v1 = maven("org.acme", "kit", "1.9.0");
    assertEquals(v2, AssetFinder.getLatestVersion(Set.of(v1, v2)));
    // A set holding two different artifacts is rejected as a bad request.
    assertThrows(BadRequestException.class, () -> AssetFinder.validate(Set.of(v1, maven("org.acme", "tool", "1.0"))));
    // Without a version no identifier is made, and null comes back.
    assertNull(AssetFinder.toComponentIdentifier("maven", Map.of("groupId", "org.acme", "artifactId", "kit")));
  }

  /**
   * Builds a package with one nuspec entry for Acme.Lib at the given version; closing the zip
   * stream also closes the open entry.
   */
  private static byte[] nupkg(final String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("Acme.Lib.nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
          + "<metadata><id>Acme.Lib</id><version>" + version + "</version><authors>me</authors><description>lib"
          + "</description></metadata></package>").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static ComponentIdentifier maven(final String group, final String artifact, final String version) {
    return AssetFinder.toComponentIdentifier("maven",
        Map.of("groupId", group, "artifactId", artifact, "version", version));
  }

  /**
   * Ids of all stored privileges that carry the scan prefix, so the first test can compare exact
   * sets.
   */
  private static Set<String> scanPrivileges(final TestServer server) {
    return server.context().getBean(SecurityConfigurationManager.class).listPrivileges().stream()
        .map(CPrivilege::getId)
        .filter(id -> id.startsWith("nx-repository-application-scan"))
        .collect(Collectors.toSet());
  }
}

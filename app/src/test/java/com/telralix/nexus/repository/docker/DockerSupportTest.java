package com.telralix.nexus.repository.docker;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.V2Error;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The Docker support pieces in the server as it starts (the Docker format itself is not held): its tasks run over
 * the repositories, skipping those without Docker facets; manifests are read and checked as the group deploy
 * and firewall read them.
 */
class DockerSupportTest
{
  private static final String CONFIG = "sha256:" + "a".repeat(64);

  private static final String LAYER = "sha256:" + "b".repeat(64);

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
    server.createHosted("swift", "not-docker");
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void theTasksRunOverTheRepositoriesWithDockerFacetsOnly() throws Exception {
    assertEquals(TaskState.OK, server.runTask("repository.docker.upload-purge", "age", "24"));
    assertEquals(TaskState.OK, server.runTask("repository.docker.gc", "repositoryName", "*", "deployOffset", "24"));
    assertEquals(TaskState.FAILED, server.runTask("repository.docker.gc", "repositoryName", "not-docker"));
  }

  @Test
  void aManifestIsReadWithItsReferencedDigestsAndCheckedAgainstItsName() throws Exception {
    V2ManifestUtil util = server.context().getBean(V2ManifestUtil.class);
    V2Manifest manifest = util.readManifest(() -> stream("{\"schemaVersion\":2,"
        + "\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
        + "\"config\":{\"digest\":\"" + CONFIG + "\",\"size\":7},"
        + "\"layers\":[{\"digest\":\"" + LAYER + "\",\"size\":9},{\"digest\":\"sha256:" + "c".repeat(64)
        + "\",\"urls\":[\"https://foreign.example/layer\"]}]}"), "acme/app", null);
    assertEquals(List.of(DockerDigest.parse(CONFIG), DockerDigest.parse(LAYER)), manifest.referencedDigests());

    V2Manifest schema1 = util.readManifest(() -> stream("{\"schemaVersion\":1,\"name\":\"acme/other\","
        + "\"tag\":\"1.0\",\"fsLayers\":[{\"blobSum\":\"" + LAYER + "\"}]}"), "acme/app", null);
    V2Exception mismatch = assertThrows(V2Exception.class, () -> util.validateManifest(null, "acme/app", "1.0", schema1));
    assertEquals(V2Error.NAME_INVALID.code(), mismatch.getError().code());
    V2Exception unknown = assertThrows(V2Exception.class,
        () -> util.readManifest(() -> stream("{\"schemaVersion\":3}"), "acme/app", null));
    assertEquals(V2Error.MANIFEST_INVALID.code(), unknown.getError().code());
  }

  private static ByteArrayInputStream stream(final String json) {
    return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
  }
}

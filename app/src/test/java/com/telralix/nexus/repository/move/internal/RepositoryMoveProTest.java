package com.telralix.nexus.repository.move.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.repository.move.RepositoryMover;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.file.FileBlobStore;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository move beans in the server started with the professional edition put there by this test.
 */
class RepositoryMoveProTest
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
  void blobsAreMovedToTheTargetBlobStore() {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    BlobStoreConfiguration target = blobStores.newConfiguration();
    target.setName("target");
    target.setType(FileBlobStore.TYPE);
    BlobStore targetStore = blobStores.create(target);
    BlobStore source = blobStores.get("default");
    Blob blob = source.create(new ByteArrayInputStream("bytes".getBytes(StandardCharsets.UTF_8)),
        Map.of(BlobStore.BLOB_NAME_HEADER, "a.txt", BlobStore.CREATED_BY_HEADER, "test"));
    BlobId absent = new BlobId("no-such-blob");

    List<Blob> moved = server.context().getBean(MoveBlobService.class)
        .moveBlobIds("default", "target", List.of(blob.getId(), absent), "move", 2, 0, true);

    assertEquals(1, moved.size());
    assertFalse(source.exists(blob.getId()));
    assertTrue(targetStore.exists(moved.get(0).getId()));
  }

  @Test
  void aSwiftRepositoryIsMovedToAnotherBlobStoreByTheTask() throws Exception {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    BlobStore a = fileBlobStore(blobStores, "a");
    BlobStore b = fileBlobStore(blobStores, "b");
    String request = "{\"name\":\"moving\",\"online\":true,\"storage\":{\"blobStoreName\":\"a\","
        + "\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}";
    assertEquals(201, server.send(server.rest("/v1/repositories/swift/hosted").POST(TestServer.body(request)))
        .statusCode());
    Map<String, byte[]> archives = Map.of("kit", zip("kit"), "net", zip("net"));
    for (String name : archives.keySet()) {
      assertEquals(201, server.send(server.request("/repository/moving/acme/" + name + "/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archives.get(name)))).statusCode());
    }

    assertEquals(TaskState.FAILED, server.runTask("repository.move", "repositoryName", "moving",
        "targetBlobStoreName", "nowhere"));
    RepositoryMover mover = server.context().getBean(RepositoryMover.class);
    assertEquals("Blob store 'nowhere' does not exist", assertThrows(IllegalArgumentException.class,
        () -> mover.validateRepositoryMove("moving", "nowhere", "none")).getMessage());
    assertTrue(moves().isEmpty());

    long blobs = a.getBlobIdStream().count();
    assertEquals(TaskState.OK, server.runTask("repository.move", "repositoryName", "moving",
        "targetBlobStoreName", "b"));

    for (String name : archives.keySet()) {
      HttpResponse<byte[]> archive = HttpClient.newHttpClient().send(
          server.request("/repository/moving/acme/" + name + "/1.0.0.zip").GET().build(), BodyHandlers.ofByteArray());
      assertArrayEquals(archives.get(name), archive.body());
    }
    assertEquals(0, a.getBlobIdStream().count());
    assertEquals(blobs, b.getBlobIdStream().count());
    assertEquals("b", server.json(server.rest("/v1/repositories/swift/hosted/moving").GET())
        .at("/storage/blobStoreName").asText());
    assertTrue(moves().isEmpty());
  }

  @Test
  void aMoveGoingOnIsExported() throws Exception {
    fileBlobStore(server.context().getBean(BlobStoreManager.class), "exported");
    server.createHosted("swift", "exporting");
    RepositoryMover mover = server.context().getBean(RepositoryMover.class);

    mover.initialize("exporting", "exported", "task-1");
    JsonNode listed = moves();
    mover.cleanup("task-1");

    assertEquals(1, listed.size(), listed.toString());
    assertEquals("exporting", listed.get(0).get("name").asText());
    assertEquals("default", listed.get(0).get("sourceBlobStoreName").asText());
    assertEquals("exported", listed.get(0).get("targetBlobStoreName").asText());
    assertTrue(moves().isEmpty());
  }

  private static JsonNode moves() throws Exception {
    JsonNode configuration = server.json(server.rest("/v1/configuration").GET()
        .header("X-Nexus-Migration-Protocol-Version", "1"));
    for (JsonNode xo : configuration.get("configurationXOs")) {
      if ("changeRepositoryBlobStore_list".equals(xo.path("configurationTypeId").asText())) {
        return xo.get("changeRepositoryBlobStoreConfigurationXOs");
      }
    }
    throw new AssertionError("No repository moves exported: " + configuration);
  }

  private static BlobStore fileBlobStore(final BlobStoreManager blobStores, final String name) throws Exception {
    BlobStoreConfiguration configuration = blobStores.newConfiguration();
    configuration.setName(name);
    configuration.setType(FileBlobStore.TYPE);
    return blobStores.create(configuration);
  }

  private static byte[] zip(final String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name + "/Package.swift"));
      zip.write("// swift-tools-version:5.7\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

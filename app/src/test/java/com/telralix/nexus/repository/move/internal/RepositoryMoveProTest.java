package com.telralix.nexus.repository.move.internal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
  void theMovesAreExported() throws Exception {
    JsonNode configuration = server.json(server.rest("/v1/configuration").GET()
        .header("X-Nexus-Migration-Protocol-Version", "1"));

    assertTrue(configuration.get("configurationXOs").findValuesAsText("configurationTypeId")
        .contains("changeRepositoryBlobStore_list"), configuration.toString());
  }
}

/*
 * Starts the server with its edition flag set to true and exercises blob moving: MoveBlobService
 * on single blobs, the repository.move task on Swift hosted repositories, reads while a move runs,
 * and how a move under way appears in the configuration export. All tests share one server and its
 * default blob store, but each creates blob stores and repositories under its own names so they do
 * not collide. The moves helper reads the export, and the tests check that its list is empty again
 * once a move fails, ends or is cleaned up.
 */
package com.telralix.nexus.repository.move.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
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
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;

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
    // Stores a small blob in the default store, with the name and created-by headers set.
    Blob blob = source.create(new ByteArrayInputStream("bytes".getBytes(StandardCharsets.UTF_8)),
        Map.of(BlobStore.BLOB_NAME_HEADER, "a.txt", BlobStore.CREATED_BY_HEADER, "test"));
    // An id that was never stored, passed alongside the real one.
    BlobId absent = new BlobId("no-such-blob");

    // Only the stored blob comes back; the absent id adds nothing to the result, so one entry is
    // expected. The blob is then gone from the source and present in the target under its returned
    // id.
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
    // The repository starts on blob store a; the task later moves it to b.
    String request = "{\"name\":\"moving\",\"online\":true,\"storage\":{\"blobStoreName\":\"a\","
        + "\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}";
    assertEquals(201, server.send(server.rest("/v1/repositories/swift/hosted").POST(TestServer.body(request)))
        .statusCode());
    Map<String, byte[]> archives = Map.of("kit", zip("kit"), "net", zip("net"));
    for (String name : archives.keySet()) {
      // Each archive is uploaded by PUT to acme/name/1.0.0 as a zip and must be created with 201.
      assertEquals(201, server.send(server.request("/repository/moving/acme/" + name + "/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archives.get(name)))).statusCode());
    }

    // A move to a blob store that does not exist makes the task fail.
    assertEquals(TaskState.FAILED, server.runTask("repository.move", "repositoryName", "moving",
        "targetBlobStoreName", "nowhere"));
    RepositoryMover mover = server.context().getBean(RepositoryMover.class);
    // Validation reports the missing store with this exact message.
    assertEquals("Blob store 'nowhere' does not exist", assertThrows(IllegalArgumentException.class,
        () -> mover.validateRepositoryMove("moving", "nowhere", "none")).getMessage());
    // The failed attempt leaves no move recorded in the export.
    assertTrue(moves().isEmpty());

    // Taken before the move so the target can be checked for the same number of blobs afterwards.
    long blobs = a.getBlobIdStream().count();
    assertEquals(TaskState.OK, server.runTask("repository.move", "repositoryName", "moving",
        "targetBlobStoreName", "b"));

    for (String name : archives.keySet()) {
      // Archives are read back from the .zip path and must match the uploaded bytes after the
      // move.
      HttpResponse<byte[]> archive = HttpClient.newHttpClient().send(
          server.request("/repository/moving/acme/" + name + "/1.0.0.zip").GET().build(), BodyHandlers.ofByteArray());
      assertArrayEquals(archives.get(name), archive.body());
    }
    // Every blob left a and the same number arrived in b, and the repository's REST configuration
    // now names b.
    assertEquals(0, a.getBlobIdStream().count());
    assertEquals(blobs, b.getBlobIdStream().count());
    assertEquals("b", server.json(server.rest("/v1/repositories/swift/hosted/moving").GET())
        .at("/storage/blobStoreName").asText());
    // A finished move is no longer listed.
    assertTrue(moves().isEmpty());
  }

  @Test
  void packagesAreReadWhileTheirBlobsMove() throws Exception {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    BlobStore from = fileBlobStore(blobStores, "read-from");
    BlobStore to = fileBlobStore(blobStores, "read-to");
    String request = "{\"name\":\"reading\",\"online\":true,\"storage\":{\"blobStoreName\":\"read-from\","
        + "\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}";
    assertEquals(201, server.send(server.rest("/v1/repositories/swift/hosted").POST(TestServer.body(request)))
        .statusCode());
    // read without a password to check, so that many reads fit into the move
    SecurityConfigurationManager security = server.context().getBean(SecurityConfigurationManager.class);
    CPrivilege read = new CPrivilege();
    read.setId("reading-read");
    read.setName("reading-read");
    read.setType("repository-view");
    read.setProperties(Map.of("format", "swift", "repository", "reading", "actions", "read"));
    security.createPrivilege(read);
    CRole anonymous = security.readRole("nx-anonymous");
    // The anonymous role is given exactly this one privilege, replacing whatever set it held
    // before.
    anonymous.setPrivileges(Set.of("reading-read"));
    security.updateRole(anonymous);
    List<String> names = List.of("kit", "net", "log", "cli", "db");
    Map<String, byte[]> archives = new HashMap<>();
    for (String name : names) {
      archives.put(name, zip(name));
      assertEquals(201, server.send(server.request("/repository/reading/acme/" + name + "/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archives.get(name)))).statusCode());
    }
    // Counted after all uploads, so it covers every blob the move has to carry.
    long blobs = from.getBlobIdStream().count();

    // readers read every package over and over, from before the move starts to a round begun after it ended
    AtomicBoolean ended = new AtomicBoolean();
    List<String> wrong = new CopyOnWriteArrayList<>();
    // Any reader counts down after each full round, so the latch opens after four rounds in total,
    // not necessarily one per reader; reading is then surely under way before the move starts.
    CountDownLatch reading = new CountDownLatch(4);
    ExecutorService readers = Executors.newFixedThreadPool(4);
    List<Future<Object>> rounds = new ArrayList<>();
    HttpClient client = HttpClient.newHttpClient();
    for (int reader = 0; reader < 4; reader++) {
      // Reader index used as a starting offset: reader 2 reads log, cli, db, kit, net, so readers
      // ask for different packages at the same moment.
      int first = reader;
      rounds.add(readers.submit(() -> {
        boolean last;
        do {
          // Read before the round starts: a round begun after ended was set is the last one, so
          // each reader completes one full round that starts after the move has finished.
          last = ended.get();
          for (int i = 0; i < names.size(); i++) {
            String name = names.get((first + i) % names.size());
            // Only the URI of server.request is kept, so the read carries none of that builder's
            // headers and relies on the anonymous read privilege.
            HttpResponse<byte[]> archive = client.send(HttpRequest.newBuilder(
                server.request("/repository/reading/acme/" + name + "/1.0.0.zip").build().uri()).build(),
                BodyHandlers.ofByteArray());
            // Failures are collected rather than asserted inside the thread, so the final check
            // shows each bad read with its status and the first line of its body.
            if (archive.statusCode() != 200 || !Arrays.equals(archives.get(name), archive.body())) {
              wrong.add(name + ": " + archive.statusCode() + " "
                  + new String(archive.body(), StandardCharsets.UTF_8).lines().findFirst().orElse(""));
            }
          }
          reading.countDown();
        }
        while (!last);
        return null;
      }));
    }
    TaskState moved;
    try {
      // Waits up to 60 seconds for the four rounds; if the wait times out the assertion fails and
      // the move never runs.
      assertTrue(reading.await(60, TimeUnit.SECONDS));
      moved = server.runTask("repository.move", "repositoryName", "reading", "targetBlobStoreName", "read-to");
    }
    finally {
      // Done in finally so the readers stop looping even when the wait or the task throws;
      // shutdown still lets rounds already running finish.
      ended.set(true);
      readers.shutdown();
    }
    for (Future<Object> round : rounds) {
      // get rethrows any exception thrown inside a reader, wrapped in ExecutionException, and
      // throws a TimeoutException if a reader does not finish within 60 seconds.
      round.get(60, TimeUnit.SECONDS);
    }

    assertEquals(TaskState.OK, moved);
    // An empty list means every read during and after the move returned 200 with the exact archive
    // bytes.
    assertEquals(List.of(), wrong);
    assertEquals(0, from.getBlobIdStream().count());
    assertEquals(blobs, to.getBlobIdStream().count());
  }

  @Test
  void aMoveGoingOnIsExported() throws Exception {
    fileBlobStore(server.context().getBean(BlobStoreManager.class), "exported");
    server.createHosted("swift", "exporting");
    RepositoryMover mover = server.context().getBean(RepositoryMover.class);

    // Records a move of the repository to the exported store under the id task-1, which the export
    // lists until cleanup.
    mover.initialize("exporting", "exported", "task-1");
    JsonNode listed = moves();
    // Cleaned up before the assertions, so a failing assertion still leaves no move behind for
    // other tests.
    mover.cleanup("task-1");

    assertEquals(1, listed.size(), listed.toString());
    assertEquals("exporting", listed.get(0).get("name").asText());
    // The source shown is default, the store the repository was created on.
    assertEquals("default", listed.get(0).get("sourceBlobStoreName").asText());
    assertEquals("exported", listed.get(0).get("targetBlobStoreName").asText());
    assertTrue(moves().isEmpty());
  }

  /**
   * Scans the exported configuration for the entry whose type id names repository blob store
   * changes and returns its list; if no such entry exists it throws an AssertionError that
   * includes the whole export.
   */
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

  /**
   * Builds a package zip holding only name/Package.swift with a tools version line.
   */
  private static byte[] zip(final String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name + "/Package.swift"));
      zip.write("// swift-tools-version:5.7\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

/*
 * Seeds the H2 database in a fresh data directory with an older azure_deleted_blob table, then
 * starts one server against a local Azure Blob endpoint for account "acct", shared by both tests.
 * One test builds an Azure blob store through BlobStoreManager and puts a Swift hosted repository
 * on it. It uploads a zip over HTTP, reads the same bytes back, and finds the objects in container
 * "blobs" and a non-zero blob count in the store's metrics. The other test waits for the two
 * seeded rows to appear in SoftDeletedBlobsStore under "old-azure" and checks that the old table
 * no longer exists.
 */
package com.telralix.nexus.blobstore.azure;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobsStore;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import stubs.azure.AzureBlobStandIn;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An Azure blob store in the server as it starts (community edition), on a stand-in of the Azure Blob service
 * on this machine: a Swift hosted repository keeps its packages there; the soft-deleted blob records of an older
 * Azure table are moved at start.
 */
class AzureBlobStoreTest
{
  /**
   * Static so the static start method can use it; it is both the server's data directory and the
   * home of the database file seeded before start.
   */
  @TempDir
  static Path dataDir;

  private static AzureBlobStandIn azure;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    azure = AzureBlobStandIn.start("acct");
    // The table has to be in the database file at dataDir/db/nexus before TestServer.start opens
    // it, so the seeding runs first; the try block closes the connection before the server starts.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + dataDir.resolve("db/nexus"), "sa", "");
         Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE azure_deleted_blob (blobstore VARCHAR(200), blob_id VARCHAR(200))");
      // Two rows for blob store "old-azure", which is the count the second test waits for.
      statement.execute("INSERT INTO azure_deleted_blob VALUES ('old-azure', 'a1'), ('old-azure', 'a2')");
    }
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    // Shut down in the reverse order of start.
    server.close();
    azure.close();
  }

  @Test
  void aRepositoryKeepsItsPackagesInTheAzureContainer() throws Exception {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    BlobStoreConfiguration configuration = blobStores.newConfiguration();
    configuration.setName("azure");
    configuration.setType("Azure Cloud Storage");
    // Settings sit under the "azure cloud storage" key. Each Map.of is copied into a HashMap,
    // since Map.of maps are immutable. The account name matches the one the endpoint was started
    // with, and endpoint() points the store at it.
    configuration.setAttributes(new HashMap<>(Map.of("azure cloud storage", new HashMap<>(Map.of(
        "accountName", "acct", "accountKey", "a2V5", "containerName", "blobs", "endpoint", azure.endpoint())))));
    BlobStore store = blobStores.create(configuration);

    // 201 means the Swift hosted repository "on-azure" was created with the new "azure" store as
    // its storage.
    assertEquals(201, server.send(server.rest("/v1/repositories/swift/hosted").POST(body("{\"name\":\"on-azure\","
        + "\"online\":true,\"storage\":{\"blobStoreName\":\"azure\",\"strictContentTypeValidation\":true,"
        + "\"writePolicy\":\"allow\"}}"))).statusCode());
    byte[] zip = zip();
    // The package goes up at acme/kit/1.0.0 and is read back at the same path with ".zip" added.
    assertEquals(201, server.send(server.request("/repository/on-azure/acme/kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip))).statusCode());

    // A plain HttpClient with a byte-array handler is used here because the comparison needs the
    // raw bytes.
    assertArrayEquals(zip, HttpClient.newHttpClient().send(server.request("/repository/on-azure/acme/kit/1.0.0.zip")
        .GET().build(), BodyHandlers.ofByteArray()).body());
    // Each stored blob shows up in the container as a .bytes object together with a .properties
    // object.
    assertTrue(azure.blobNames("blobs").stream().anyMatch(name -> name.endsWith(".bytes")));
    assertTrue(azure.blobNames("blobs").stream().anyMatch(name -> name.endsWith(".properties")));
    // The metrics count is polled up to 100 times at 50 ms (about 5 s), stopping early once it is
    // non-zero; the assertion after the loop reports the failure.
    for (int i = 0; i < 100 && store.getMetrics().getBlobCount() == 0; i++) {
      Thread.sleep(50);
    }
    assertTrue(store.getMetrics().getBlobCount() > 0);
  }

  @Test
  void softDeletedBlobRecordsOfTheOlderTableAreMovedAtStart() throws Exception {
    SoftDeletedBlobsStore softDeleted = server.context().getBean(SoftDeletedBlobsStore.class);
    // This polls the same way, about 5 s at most, until both moved rows are counted.
    for (int i = 0; i < 100 && softDeleted.count("old-azure") < 2; i++) {
      Thread.sleep(50);
    }
    assertEquals(2, softDeleted.count("old-azure"));
    try (Connection connection = server.context().getBean(DataSessionSupplier.class).openConnection("nexus")) {
      // H2 keeps unquoted table names in upper case, so the lookup uses AZURE_DELETED_BLOB; next()
      // returning false means no such table is left.
      assertFalse(connection.getMetaData().getTables(null, null, "AZURE_DELETED_BLOB", null).next());
    }
  }

  /**
   * Builds in memory a zip with one entry, kit/Package.swift, holding a minimal manifest; the
   * upload sends these exact bytes and the download is compared against them.
   */
  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("kit/Package.swift"));
      zip.write("// swift-tools-version:5.7\nimport PackageDescription\n".getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}

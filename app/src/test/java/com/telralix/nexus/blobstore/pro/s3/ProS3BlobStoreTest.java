/*
 * Starts the server with the flag true against a local S3 endpoint whose buckets are directories
 * under s3Dir. The single test creates an S3 blob store through BlobStoreManager, checks it is a
 * ProS3BlobStore, and stores one blob. It finds that blob's .bytes file in the bucket, reads the
 * content and name header back, checks that getRedirectUrl is empty although pre-signed URLs are
 * on, then deletes the blob.
 */
package com.telralix.nexus.blobstore.pro.s3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.telralix.nexus.blobstore.pro.s3.internal.ProS3BlobStore;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import stubs.s3.S3StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An S3 blob store of the server started with the professional edition (put there by this test), on an S3
 * replacement on this machine: its blobs are kept in the bucket, and with pre-signed addresses turned on none is
 * handed out, since no licence is installed.
 */
class ProS3BlobStoreTest
{
  @TempDir
  static Path dataDir;

  @TempDir
  static Path s3Dir;

  private static S3StandIn s3;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // The bucket "blobs" named in the store settings exists as a directory before the endpoint
    // starts; the later file walk reads this same directory.
    Files.createDirectories(s3Dir.resolve("blobs"));
    s3 = S3StandIn.start(s3Dir, 0);
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    s3.stop();
  }

  @Test
  void blobsAreKeptInTheBucketAndNoPreSignedAddressIsGivenWithoutLicence() throws Exception {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    BlobStoreConfiguration configuration = blobStores.newConfiguration();
    configuration.setName("s3-store");
    configuration.setType("S3");
    // Settings sit under the "s3" key and the maps are copied into mutable HashMaps. The prefix
    // "nx" does not affect the check below, because the walk covers the whole bucket.
    configuration.setAttributes(new HashMap<>(Map.of("s3", new HashMap<>(Map.of("bucket", "blobs", "prefix", "nx",
        "endpoint", s3.endpoint(), "accessKeyId", "key", "secretAccessKey", "secret", "preSignedUrlEnabled", true)))));
    BlobStore store = blobStores.create(configuration);
    assertInstanceOf(ProS3BlobStore.class, store);

    // BLOB_NAME_HEADER gives the blob its path "a/b.txt", which is read back from the stored
    // headers further down.
    Blob blob = store.create(new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)),
        Map.of(BlobStore.BLOB_NAME_HEADER, "a/b.txt", BlobStore.CREATED_BY_HEADER, "test"));
    try (Stream<Path> files = Files.walk(s3Dir.resolve("blobs"))) {
      // The walk searches the whole bucket tree for a file ending in the blob id's unique string
      // plus ".bytes", so the check does not depend on the prefix or the folder layout.
      assertTrue(files.anyMatch(file -> file.toString().endsWith(blob.getId().asUniqueString() + ".bytes")));
    }
    Blob read = store.get(blob.getId());
    try (InputStream in = read.getInputStream()) {
      assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("a/b.txt", read.getHeaders().get(BlobStore.BLOB_NAME_HEADER));
    // An empty Optional means the store hands out no redirect address here, even though
    // preSignedUrlEnabled is true.
    assertFalse(read.getRedirectUrl("GET", "a/b.txt", "text/plain").isPresent());

    // delete must report true, and after that get returns null for the same id.
    assertTrue(store.delete(blob.getId(), "test"));
    assertNull(store.get(blob.getId()));
  }
}

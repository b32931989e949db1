/*
 * Starts the full server once on a free port with a temporary data directory set through system
 * properties, and exercises Cargo repositories as the admin user over one shared HTTP client.
 * Helpers build REST requests that create hosted, proxy and group repositories, requests under
 * /repository/{name}, and cargo publish bodies holding generated .crate archives. The server is
 * shared, so each test creates repositories under names no other test uses. Index checks read the
 * sparse index file of the crate demo at /de/mo/demo.
 */
package com.telralix.nexus.repository.cargo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.NexusServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the Cargo format over HTTP in the server started as the product starts, as the admin user: the
 * repositories' REST API, then cargo's registry protocol (publish, sparse index, download, yank) against hosted,
 * proxy (of the hosted repository) and group repositories.
 */
class CargoRepositoryTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static NexusServer server;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 asks for a free port and the server reports the real one, from which base is built;
    // both properties are set before start and cleared after close.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    server = NexusServer.start();
    base = "http://127.0.0.1:" + server.getPort();
  }

  @AfterAll
  static void stop() {
    server.close();
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void repositoriesAreCreatedReadAndUpdatedOverRest() throws Exception {
    // The proxy's remote is the hosted repository on this same server, and the group lists both.
    createHosted("rest-hosted");
    createProxy("rest-proxy", "rest-hosted");
    createGroup("rest-group", "rest-hosted", "rest-proxy");

    JsonNode hosted = MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body());
    assertEquals("cargo", hosted.get("format").asText());
    // Created with allow_once and read back as ALLOW_ONCE; the update below sends allow and
    // expects ALLOW.
    assertEquals("ALLOW_ONCE", hosted.at("/storage/writePolicy").asText());
    // createProxy builds the remote URL with a trailing slash, and it comes back unchanged.
    assertEquals(base + "/repository/rest-hosted/", MAPPER.readTree(send(rest("/proxy/rest-proxy").GET()).body())
        .at("/proxy/remoteUrl").asText());
    // Member order is kept as given.
    assertEquals("[\"rest-hosted\",\"rest-proxy\"]", MAPPER.readTree(send(rest("/group/rest-group").GET()).body())
        .at("/group/memberNames").toString());

    // An update answers 204.
    assertEquals(204, send(rest("/hosted/rest-hosted").PUT(json(hostedRequest("rest-hosted", "default", "allow"))))
        .statusCode());
    assertEquals("ALLOW", MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body())
        .at("/storage/writePolicy").asText());
  }

  @Test
  void aRepositoryOnAMissingBlobStoreIsRefused() throws Exception {
    // A blob store name that does not exist; the refusal is 422 with a message naming both the
    // repository and the store.
    HttpResponse<String> response = send(rest("/hosted").POST(json(hostedRequest("lost", "nowhere", "allow"))));

    assertEquals(422, response.statusCode());
    assertTrue(response.body().contains("Repository 'lost' requires blob store 'nowhere', which does not exist"),
        response.body());
  }

  @Test
  void publishesIndexesDownloadsYanksAndUnyanksACrate() throws Exception {
    createHosted("cargo-hosted");
    // These exact bytes are published and later compared with the download.
    byte[] crate = crate("demo", "1.0.0");

    assertEquals(200, send(repository("cargo-hosted", "/api/v1/crates/new").PUT(publishBody("demo", "1.0.0", crate)))
        .statusCode());

    JsonNode config = MAPPER.readTree(send(repository("cargo-hosted", "/config.json").GET()).body());
    // The dl URL is the repository's crates path under the server base.
    assertEquals(base + "/repository/cargo-hosted/crates", config.get("dl").asText());
    JsonNode line = indexLine("cargo-hosted");
    assertEquals("1.0.0", line.get("vers").asText());
    // cksum must be the lowercase hex SHA-256 of the whole .crate file; HexFormat.of() formats in
    // lowercase.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(crate)),
        line.get("cksum").asText());
    // The dependency's version_req from the publish metadata appears as req in the index line.
    assertEquals("^1", line.at("/deps/0/req").asText());
    assertArrayEquals(crate, download("cargo-hosted"));

    // Yank is a DELETE and unyank a PUT with no body; each result is read from the first index
    // line.
    assertEquals(200, send(repository("cargo-hosted", "/api/v1/crates/demo/1.0.0/yank").DELETE()).statusCode());
    assertTrue(indexLine("cargo-hosted").get("yanked").asBoolean());
    assertEquals(200, send(repository("cargo-hosted", "/api/v1/crates/demo/1.0.0/unyank")
        .PUT(BodyPublishers.noBody())).statusCode());
    assertFalse(indexLine("cargo-hosted").get("yanked").asBoolean());
  }

  @Test
  void proxyAndGroupServeTheHostedCrates() throws Exception {
    // origin holds 1.0.0 and local holds 2.0.0 of the same crate, so the group index must merge
    // both; the upstream proxy reaches origin over HTTP with the admin credentials set in
    // createProxy.
    createHosted("origin");
    createHosted("local");
    createProxy("upstream", "origin");
    createGroup("all", "local", "upstream");
    byte[] crate = crate("demo", "1.0.0");
    send(repository("origin", "/api/v1/crates/new").PUT(publishBody("demo", "1.0.0", crate)));
    send(repository("local", "/api/v1/crates/new").PUT(publishBody("demo", "2.0.0", crate("demo", "2.0.0"))));

    // The proxy's config.json names its own crates path, not origin's.
    assertEquals(base + "/repository/upstream/crates",
        MAPPER.readTree(send(repository("upstream", "/config.json").GET()).body()).get("dl").asText());
    assertEquals("1.0.0", indexLine("upstream").get("vers").asText());
    assertArrayEquals(crate, download("upstream"));

    String merged = send(repository("all", "/de/mo/demo").GET()).body();
    assertTrue(merged.contains("\"vers\":\"1.0.0\"") && merged.contains("\"vers\":\"2.0.0\""), merged);
    // Only origin holds 1.0.0, so the group's download comes through the proxy.
    assertArrayEquals(crate, download("all"));
    // A later publish to a member must show on the next group read.
    send(repository("local", "/api/v1/crates/new").PUT(publishBody("demo", "3.0.0", crate("demo", "3.0.0"))));
    assertTrue(send(repository("all", "/de/mo/demo").GET()).body().contains("\"vers\":\"3.0.0\""));
  }

  @Test
  void aVersionIsPublishedOnce() throws Exception {
    createHosted("once");
    // The first publish's response is not checked; only the repeat matters.
    send(repository("once", "/api/v1/crates/new").PUT(publishBody("demo", "1.0.0", crate("demo", "1.0.0"))));

    HttpResponse<String> response = send(repository("once", "/api/v1/crates/new")
        .PUT(publishBody("demo", "1.0.0", crate("demo", "1.0.0"))));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Crate demo@1.0.0 is already uploaded"), response.body());
    // A name that differs only in case is refused too, and no index line with that spelling
    // appears.
    assertEquals(400, send(repository("once", "/api/v1/crates/new")
        .PUT(publishBody("Demo", "2.0.0", crate("Demo", "2.0.0")))).statusCode());
    assertFalse(send(repository("once", "/de/mo/demo").GET()).body().contains("\"Demo\""));
  }

  @Test
  void aCrateOfAnotherVersionIsRefused() throws Exception {
    createHosted("strict");

    // Metadata says 1.0.0 but the archive holds demo-0.9.0/Cargo.toml, so the expected manifest
    // path is missing; nothing is indexed, hence the 404.
    HttpResponse<String> response = send(repository("strict", "/api/v1/crates/new")
        .PUT(publishBody("demo", "1.0.0", crate("demo", "0.9.0"))));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Crate has no demo-1.0.0/Cargo.toml"), response.body());
    assertEquals(404, send(repository("strict", "/de/mo/demo").GET()).statusCode());
  }

  private static JsonNode indexLine(final String repository) throws Exception {
    HttpResponse<String> index = send(repository(repository, "/de/mo/demo").GET());
    assertEquals(200, index.statusCode(), index.body());
    // Only the first line is parsed; the tests that use this publish a single version to the
    // repository read.
    return MAPPER.readTree(index.body().lines().findFirst().orElseThrow());
  }

  private static byte[] download(final String repository) throws Exception {
    // Read as raw bytes so the gzip archive is compared exactly.
    HttpResponse<byte[]> response = CLIENT.send(repository(repository, "/crates/demo/1.0.0/download").build(),
        BodyHandlers.ofByteArray());
    assertEquals(200, response.statusCode());
    return response.body();
  }

  /**
   * A .crate: a gzipped tar holding {name}-{version}/Cargo.toml.
   */
  private static byte[] crate(final String name, final String version) throws IOException {
    byte[] manifest = ("[package]\nname = \"" + name + "\"\nversion = \"" + version + "\"\nlicense = \"MIT\"\n")
        .getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the tar stream also finishes the gzip stream it wraps, so bytes is complete only
    // after the try block.
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
      TarArchiveEntry entry = new TarArchiveEntry(name + "-" + version + "/Cargo.toml");
      // The size is set before putArchiveEntry because the tar header records it.
      entry.setSize(manifest.length);
      tar.putArchiveEntry(entry);
      tar.write(manifest);
      tar.closeArchiveEntry();
    }
    return bytes.toByteArray();
  }

  /**
   * Cargo's publish body: 32-bit little-endian length, JSON metadata, 32-bit little-endian length, the crate.
   */
  private static HttpRequest.BodyPublisher publishBody(final String name, final String version, final byte[] crate) {
    // One normal dependency on serde with requirement ^1, which the index test checks.
    byte[] metadata = ("{\"name\":\"" + name + "\",\"vers\":\"" + version + "\",\"deps\":[{\"name\":\"serde\","
        + "\"version_req\":\"^1\",\"features\":[],\"optional\":false,\"default_features\":true,\"target\":null,"
        + "\"kind\":\"normal\"}],\"features\":{},\"authors\":[],\"license\":\"MIT\",\"links\":null}")
        .getBytes(StandardCharsets.UTF_8);
    // 8 bytes for the two length prefixes; e.g. 200 bytes of metadata and 150 of crate give 358
    // bytes, so the buffer fills exactly and array() is the whole body.
    ByteBuffer body = ByteBuffer.allocate(8 + metadata.length + crate.length).order(ByteOrder.LITTLE_ENDIAN);
    body.putInt(metadata.length).put(metadata).putInt(crate.length).put(crate);
    return BodyPublishers.ofByteArray(body.array());
  }

  private static void createHosted(final String name) throws Exception {
    // Write policy allow_once on the default store; 201 is required.
    assertEquals(201, send(rest("/hosted").POST(json(hostedRequest(name, "default", "allow_once")))).statusCode());
  }

  private static void createProxy(final String name, final String remote) throws Exception {
    // metadataMaxAge 0 and negative cache off; the proxy logs in to the hosted repository of this
    // same server as admin.
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"proxy\":{\"remoteUrl\":\"" + base + "/repository/" + remote + "/\",\"contentMaxAge\":1440,"
        + "\"metadataMaxAge\":0},\"negativeCache\":{\"enabled\":false,\"timeToLive\":1440},\"httpClient\":{"
        + "\"blocked\":false,\"autoBlock\":true,\"authentication\":{\"type\":\"username\",\"username\":\"admin\","
        + "\"password\":\"admin123\"}}}";
    assertEquals(201, send(rest("/proxy").POST(json(request))).statusCode());
  }

  private static void createGroup(final String name, final String... members) throws Exception {
    // The mapper writes the members as a JSON array in the order given.
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"group\":{\"memberNames\":" + MAPPER.writeValueAsString(members) + "}}";
    assertEquals(201, send(rest("/group").POST(json(request))).statusCode());
  }

  private static String hostedRequest(final String name, final String blobStore, final String writePolicy) {
    // Content type validation is on; the write policy is passed in lower case.
    return "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"" + blobStore
        + "\",\"strictContentTypeValidation\":true,\"writePolicy\":\"" + writePolicy + "\"}}";
  }

  private static HttpRequest.BodyPublisher json(final String body) {
    return BodyPublishers.ofString(body);
  }

  private static HttpRequest.Builder rest(final String path) {
    // Every call goes under the cargo repositories API and carries a JSON content type, GETs and
    // DELETEs included.
    return authenticated(base + "/service/rest/v1/repositories/cargo" + path).header("Content-Type",
        "application/json");
  }

  private static HttpRequest.Builder repository(final String name, final String path) {
    return authenticated(base + "/repository/" + name + path);
  }

  private static HttpRequest.Builder authenticated(final String uri) {
    // Every request carries the admin user's basic credentials, encoded anew each time.
    return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    // Bodies are read as strings; only download reads bytes.
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}

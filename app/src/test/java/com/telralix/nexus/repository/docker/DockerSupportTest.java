/*
 * Starts one TestServer, creates a Swift hosted repository, then applies one migration
 * configuration. It holds two blob stores, a file store and a group store over it, plus seven
 * Docker repositories: six hosted ones, docker-push and docker-purge on the group store, and a
 * group of docker-one and docker-two. Tests push images through pushBlob and putManifest, read
 * them back through get, run the cleanup tasks through runTask and call V2ManifestUtil from the
 * application context. All tests share the server and repositories, so tests that use the same
 * repository use different image names. v2() and request() accept either a repository name or
 * path, or a full URL.
 */
package com.telralix.nexus.repository.docker;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.hash.Hashing;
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

import static com.telralix.nexus.tags.TestServer.MAPPER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Docker repositories as a Docker client uses them over the registry V2 API: hosted repositories (two on a blob
 * store group) take pushed images and give them back, a group serves its members, the garbage collection and upload
 * purge tasks clean up;
 * manifests are read and checked as the group deploy and firewall read them.
 */
class DockerSupportTest
{
  /**
   * Well-formed digests of 64 hex characters with no blob behind them, used only by the manifest
   * parsing test.
   */
  private static final String CONFIG = "sha256:" + "a".repeat(64);

  private static final String LAYER = "sha256:" + "b".repeat(64);

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * The fixed seed makes the generated bytes repeat between runs as long as the tests draw from it
   * in the same order.
   */
  private static final Random RANDOM = new Random(14);

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
    server.createHosted("swift", "not-docker");
    StringBuilder repositories = new StringBuilder();
    // docker-push and docker-purge go on the group blob store and the rest on "default".
    for (String name : List.of("docker-push", "docker-one", "docker-two", "docker-gc", "docker-purge",
        "docker-path")) {
      // Each hosted entry ends with a comma, so the group entry appended next closes the list
      // validly.
      repositories.append("{\"repositoryName\":\"").append(name).append("\",\"recipeName\":\"docker-hosted\","
          + "\"online\":true,\"attributes\":{\"storage\":{\"blobStoreName\":\"")
          .append(name.matches("docker-(push|purge)") ? "grouped" : "default").append("\"}}},");
    }
    repositories.append("{\"repositoryName\":\"docker-group\",\"recipeName\":\"docker-group\",\"online\":true,"
        + "\"attributes\":{\"group\":{\"memberNames\":[\"docker-one\",\"docker-two\"]}}}");
    HttpResponse<String> applied = server.send(server.rest("/v1/configuration")
        .header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(TestServer.body("{\"configurationXOs\":[{\"configurationTypeId\":\"blobstore_list\","
            + "\"blobStoreConfigurationXOs\":[{\"name\":\"grouped-files\",\"type\":\"File\",\"attributes\":{}},"
            + "{\"name\":\"grouped\",\"type\":\"Group\",\"attributes\":{\"group\":{\"members\":"
            + "[\"grouped-files\"]}}}]},"
            + "{\"configurationTypeId\":\"repository_list\","
            + "\"repositoryConfigurationXOs\":[" + repositories + "]}]}")));
    // Nine applied entries: two blob stores, six hosted repositories and the group; the Swift
    // repository was created separately.
    assertEquals(9, MAPPER.readTree(applied.body()).get("appliedConfigurations").size(), applied.body());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void anImageOfTwoLayersIsPushedAndPulledBackByteForByte() throws Exception {
    // pushBlob splits each blob in halves, so the 300,000-byte layer goes as two chunks of
    // 150,000.
    byte[] first = bytes(300_000);
    byte[] second = bytes(5_000);
    String manifest = manifest(pushBlob("docker-push", "{}".getBytes()), pushBlob("docker-push", first),
        pushBlob("docker-push", second));

    HttpResponse<byte[]> put = putManifest("docker-push", "acme/app", "1.0", manifest);
    assertEquals(201, put.statusCode());
    // Docker-Content-Digest must be the SHA-256 of the exact manifest bytes sent.
    assertEquals(digest(manifest.getBytes()), put.headers().firstValue("Docker-Content-Digest").orElseThrow());

    HttpResponse<byte[]> pulled = get("/repository/docker-push/v2/acme/app/manifests/1.0");
    assertArrayEquals(manifest.getBytes(), pulled.body());
    assertEquals("application/vnd.docker.distribution.manifest.v2+json",
        pulled.headers().firstValue("Content-Type").orElseThrow());
    assertArrayEquals(first, get("/repository/docker-push/v2/acme/app/blobs/" + digest(first)).body());
    assertArrayEquals(second, get("/repository/docker-push/v2/acme/app/blobs/" + digest(second)).body());
    assertEquals("{\"name\":\"acme/app\",\"tags\":[\"1.0\"]}",
        new String(get("/repository/docker-push/v2/acme/app/tags/list").body()));

    // Fresh random bytes were never pushed, so swapping them in for the second layer's digest
    // makes the manifest name an unknown blob. Tag 2.0 keeps tag 1.0 untouched, and the error
    // detail must name the missing digest.
    String missing = digest(bytes(10));
    HttpResponse<byte[]> refused = putManifest("docker-push", "acme/app", "2.0",
        manifest.replace(digest(second), missing));
    assertEquals(400, refused.statusCode());
    assertEquals("MANIFEST_BLOB_UNKNOWN", MAPPER.readTree(refused.body()).at("/errors/0/code").asText());
    assertEquals(missing, MAPPER.readTree(refused.body()).at("/errors/0/detail").asText());
  }

  @Test
  void aGroupServesTheImagesOfBothMembersAndMergesTheirTagLists() throws Exception {
    // Different configs make the two manifests differ, so each read below shows which member
    // answered.
    String one = manifest(pushBlob("docker-one", "{\"os\":\"one\"}".getBytes()), pushBlob("docker-one", bytes(99)));
    String two = manifest(pushBlob("docker-two", "{\"os\":\"two\"}".getBytes()), pushBlob("docker-two", bytes(77)));
    assertEquals(201, putManifest("docker-one", "acme/web", "1.0", one).statusCode());
    assertEquals(201, putManifest("docker-two", "acme/web", "2.0", two).statusCode());

    assertArrayEquals(one.getBytes(), get("/repository/docker-group/v2/acme/web/manifests/1.0").body());
    assertArrayEquals(two.getBytes(), get("/repository/docker-group/v2/acme/web/manifests/2.0").body());
    assertEquals("{\"name\":\"acme/web\",\"tags\":[\"1.0\",\"2.0\"]}",
        new String(get("/repository/docker-group/v2/acme/web/tags/list").body()));
    // The group has no write member, so a push through it is refused with 403.
    assertEquals(403, putManifest("docker-group", "acme/web", "3.0", one).statusCode());
  }

  @Test
  void anImageIsPushedAndPulledByPathOnTheServersOwnPort() throws Exception {
    // A full URL: v2() and request() pass it through unchanged, and the repository name is the
    // first segment after /v2.
    String v2 = server.serverUrl() + "/v2/docker-path";
    byte[] layer = bytes(4_000);
    String manifest = manifest(pushBlob(v2, "{}".getBytes()), pushBlob(v2, layer), pushBlob(v2, bytes(50)));
    assertEquals(201, putManifest(v2, "acme/app", "1.0", manifest).statusCode());

    assertArrayEquals(manifest.getBytes(), get(v2 + "/acme/app/manifests/1.0").body());
    // The manifest is reachable by its digest as well as by its tag.
    assertArrayEquals(manifest.getBytes(), get(v2 + "/acme/app/manifests/" + digest(manifest.getBytes())).body());
    assertArrayEquals(layer, get(v2 + "/acme/app/blobs/" + digest(layer)).body());
    // The same tags list through the /repository path shows both routes reach one repository.
    assertEquals("{\"name\":\"acme/app\",\"tags\":[\"1.0\"]}",
        new String(get("/repository/docker-path/v2/acme/app/tags/list").body()));
    // The registry base answers 200 with the registry API version header.
    HttpResponse<byte[]> base = get(server.serverUrl() + "/v2/");
    assertEquals(200, base.statusCode());
    assertEquals("registry/2.0", base.headers().firstValue("Docker-Distribution-API-Version").orElseThrow());
  }

  @Test
  void aSchema1ManifestCarriesItsHistoryAsJsonAndAV1SearchWithoutQueryFindsNothing() throws Exception {
    // History entry 0 is an empty CMD layer and entry 1 an ADD; the escaped quotes become \"
    // inside the JSON.
    byte[] config = ("{\"architecture\":\"amd64\",\"os\":\"linux\",\"history\":["
        + "{\"created_by\":\"/bin/sh -c #(nop)  CMD [\\\"sh\\\"]\",\"empty_layer\":true},"
        + "{\"created_by\":\"ADD file in /\"}]}").getBytes();
    String manifest = manifest(pushBlob("docker-push", config), pushBlob("docker-push", bytes(60)));
    assertEquals(201, putManifest("docker-push", "acme/old", "1.0", manifest).statusCode());

    // Asking for the v1 media type makes the server convert the stored schema 2 manifest to schema
    // 1.
    HttpResponse<byte[]> schema1 = send(server.request("/repository/docker-push/v2/acme/old/manifests/1.0")
        .header("Accept", "application/vnd.docker.distribution.manifest.v1+json"));
    JsonNode history = MAPPER.readTree(schema1.body()).get("history");
    // Each history entry holds its v1Compatibility as a JSON string, so it is parsed a second time
    // before reading fields.
    assertEquals("/bin/sh -c #(nop)  CMD [\"sh\"]",
        MAPPER.readTree(history.get(1).get("v1Compatibility").asText()).at("/Cmd/container_config").asText());
    assertEquals("amd64", MAPPER.readTree(history.get(0).get("v1Compatibility").asText()).get("architecture").asText());

    // A v1 search without a query must report zero results.
    JsonNode search = MAPPER.readTree(get("/repository/docker-push/v1/search").body());
    assertEquals(0, search.get("num_results").asInt(), search.toString());
  }

  @Test
  void aGroupsTagListFollowedByItsLinksGivesEveryTagOnce() throws Exception {
    // docker-one gets three tags and docker-two gets two; 1.0 is in both.
    for (String tag : List.of("1.0", "1.1", "2.0")) {
      assertEquals(201, putManifest("docker-one", "acme/paged", tag,
          manifest(pushBlob("docker-one", "{}".getBytes()), pushBlob("docker-one", bytes(20)))).statusCode());
    }
    for (String tag : List.of("1.0", "3.0")) {
      assertEquals(201, putManifest("docker-two", "acme/paged", tag,
          manifest(pushBlob("docker-two", "{}".getBytes()), pushBlob("docker-two", bytes(20)))).statusCode());
    }
    List<String> tags = new ArrayList<>();
    // n=1 asks for one tag per page, so the full list comes only by following the pages.
    String page = server.serverUrl() + "/repository/docker-group/v2/acme/paged/tags/list?n=1";
    while (page != null) {
      HttpResponse<byte[]> response = get(page);
      MAPPER.readTree(response.body()).get("tags").forEach(tag -> tags.add(tag.asText()));
      // Takes the URL between "<" and ">" of the Link header; with no header, page becomes null
      // and the loop ends.
      page = response.headers().firstValue("Link").map(link -> link.substring(1, link.indexOf('>'))).orElse(null);
      // Each next link must be an absolute URL on this server that stays under the group's path.
      assertTrue(page == null || page.startsWith(server.serverUrl() + "/repository/docker-group/"), page);
    }
    // The shared 1.0 appears once, and the four tags come back in this order.
    assertEquals(List.of("1.0", "1.1", "2.0", "3.0"), tags);
  }

  @Test
  void theGarbageCollectionDeletesALayerNoManifestNames() throws Exception {
    // "used" is named by the manifest, while "unused" is only uploaded.
    String used = pushBlob("docker-gc", bytes(1_000));
    String unused = pushBlob("docker-gc", bytes(2_000));
    assertEquals(201, putManifest("docker-gc", "acme/gc", "1", manifest(pushBlob("docker-gc", "{}".getBytes()), used))
        .statusCode());

    // The task runs on docker-gc alone with deployOffset 0; afterwards only the unnamed layer
    // answers 404.
    assertEquals(TaskState.OK, server.runTask("repository.docker.gc", "repositoryName", "docker-gc", "deployOffset", "0"));
    assertEquals(404, get("/repository/docker-gc/v2/acme/gc/blobs/" + unused).statusCode());
    assertEquals(200, get("/repository/docker-gc/v2/acme/gc/blobs/" + used).statusCode());
  }

  @Test
  void theUploadPurgeDeletesAStaleUpload() throws Exception {
    HttpResponse<byte[]> started = send(server.request("/repository/docker-purge/v2/acme/app/blobs/uploads/")
        .POST(BodyPublishers.noBody()));
    // The Location header gives the upload URL; the 10-byte PATCH leaves the upload open without
    // completing it.
    String upload = started.headers().firstValue("Location").orElseThrow();
    assertEquals(202, send(server.request(upload).method("PATCH", BodyPublishers.ofByteArray(bytes(10)))).statusCode());

    // With age 0 the purge removes the open upload, and its status URL then answers 404
    // BLOB_UPLOAD_UNKNOWN.
    assertEquals(TaskState.OK, server.runTask("repository.docker.upload-purge", "age", "0"));
    HttpResponse<byte[]> status = get(upload);
    assertEquals(404, status.statusCode());
    assertEquals("BLOB_UPLOAD_UNKNOWN", MAPPER.readTree(status.body()).at("/errors/0/code").asText());
  }

  @Test
  void theTasksRunOverTheRepositoriesWithDockerFacetsOnly() throws Exception {
    // Both tasks finish OK across every repository, the Swift one included, but gc naming the
    // non-Docker repository fails.
    assertEquals(TaskState.OK, server.runTask("repository.docker.upload-purge", "age", "24"));
    assertEquals(TaskState.OK, server.runTask("repository.docker.gc", "repositoryName", "*", "deployOffset", "24"));
    assertEquals(TaskState.FAILED, server.runTask("repository.docker.gc", "repositoryName", "not-docker"));
  }

  @Test
  void aManifestIsReadWithItsReferencedDigestsAndCheckedAgainstItsName() throws Exception {
    V2ManifestUtil util = server.context().getBean(V2ManifestUtil.class);
    // The third layer has urls and no size, and referencedDigests lists only the config and the
    // first layer.
    V2Manifest manifest = util.readManifest(() -> stream("{\"schemaVersion\":2,"
        + "\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
        + "\"config\":{\"digest\":\"" + CONFIG + "\",\"size\":7},"
        + "\"layers\":[{\"digest\":\"" + LAYER + "\",\"size\":9},{\"digest\":\"sha256:" + "c".repeat(64)
        + "\",\"urls\":[\"https://foreign.example/layer\"]}]}"), "acme/app", null);
    assertEquals(List.of(DockerDigest.parse(CONFIG), DockerDigest.parse(LAYER)), manifest.referencedDigests());

    // A schema 1 manifest named acme/other reads fine for acme/app, but validateManifest then
    // rejects the name with NAME_INVALID.
    V2Manifest schema1 = util.readManifest(() -> stream("{\"schemaVersion\":1,\"name\":\"acme/other\","
        + "\"tag\":\"1.0\",\"fsLayers\":[{\"blobSum\":\"" + LAYER + "\"}]}"), "acme/app", null);
    V2Exception mismatch = assertThrows(V2Exception.class, () -> util.validateManifest(null, "acme/app", "1.0", schema1));
    assertEquals(V2Error.NAME_INVALID.code(), mismatch.getError().code());
    // schemaVersion 3 is rejected already while reading, with MANIFEST_INVALID.
    V2Exception unknown = assertThrows(V2Exception.class,
        () -> util.readManifest(() -> stream("{\"schemaVersion\":3}"), "acme/app", null));
    assertEquals(V2Error.MANIFEST_INVALID.code(), unknown.getError().code());
  }

  /**
   * Pushes the blob as a Docker client does: starts an upload, sends the first half as a chunk and completes the
   * upload with the rest and the digest.
   */
  private static String pushBlob(final String repository, final byte[] blob) throws Exception {
    HttpResponse<byte[]> started = send(request(v2(repository) + "/acme/app/blobs/uploads/")
        .POST(BodyPublishers.noBody()));
    assertEquals(202, started.statusCode());
    String upload = started.headers().firstValue("Location").orElseThrow();
    // Integer halving: 5,000 bytes give range "0-2499", a 2,500-byte PATCH and a 2,500-byte PUT,
    // and 99 bytes give 49 then 50. Every blob pushed here has at least two bytes, so the range
    // stays non-negative.
    int half = blob.length / 2;
    assertEquals(202, send(server.request(upload).header("Content-Range", "0-" + (half - 1))
        .method("PATCH", BodyPublishers.ofByteArray(blob, 0, half))).statusCode());
    String digest = digest(blob);
    HttpResponse<byte[]> completed = send(server.request(upload + "?digest=" + digest)
        .PUT(BodyPublishers.ofByteArray(blob, half, blob.length - half)));
    assertEquals(201, completed.statusCode(), new String(completed.body()));
    return digest;
  }

  /**
   * The config size (2) and each layer size (1) are fixed and are not the blobs' lengths.
   */
  private static String manifest(final String config, final String... layers) {
    StringBuilder manifest = new StringBuilder("{\"schemaVersion\":2,"
        + "\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\",\"config\":{\"mediaType\":"
        + "\"application/vnd.docker.container.image.v1+json\",\"size\":2,\"digest\":\"" + config + "\"},\"layers\":[");
    for (String layer : layers) {
      // A comma goes in only when the last character is not "[", that is, before every layer but
      // the first; with no layers the array stays empty.
      manifest.append(manifest.charAt(manifest.length() - 1) == '[' ? "" : ",")
          .append("{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\",\"size\":1,\"digest\":\"")
          .append(layer).append("\"}");
    }
    return manifest.append("]}").toString();
  }

  private static HttpResponse<byte[]> putManifest(
      final String repository,
      final String name,
      final String tag,
      final String manifest) throws Exception
  {
    // Every manifest is sent with the schema 2 media type.
    return send(request(v2(repository) + "/" + name + "/manifests/" + tag)
        .header("Content-Type", "application/vnd.docker.distribution.manifest.v2+json")
        .PUT(BodyPublishers.ofString(manifest)));
  }

  private static HttpResponse<byte[]> get(final String path) throws Exception {
    return send(request(path).GET());
  }

  /**
   * The V2 API of the repository, or the address given.
   */
  private static String v2(final String repository) {
    return repository.startsWith("http") ? repository : "/repository/" + repository + "/v2";
  }

  /**
   * A request to a path of the server, or to the address given, as the admin user.
   */
  private static java.net.http.HttpRequest.Builder request(final String path) {
    // For a full URL an admin request is built for "" and then its URI is replaced, keeping the
    // authentication.
    return path.startsWith("http")
        ? server.request("").uri(java.net.URI.create(path)) : server.request(path);
  }

  private static HttpResponse<byte[]> send(final java.net.http.HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofByteArray());
  }

  private static byte[] bytes(final int size) {
    byte[] bytes = new byte[size];
    // Draws from the shared seeded generator, so each call yields new bytes and a new digest.
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String digest(final byte[] bytes) {
    return "sha256:" + Hashing.sha256().hashBytes(bytes);
  }

  /**
   * Gives readManifest a fresh UTF-8 stream on each call of its supplier.
   */
  private static ByteArrayInputStream stream(final String json) {
    return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
  }
}

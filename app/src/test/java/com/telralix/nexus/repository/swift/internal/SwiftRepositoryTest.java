/*
 * Starts the server in-process and drives the Swift format over HTTP as the admin user. Before the
 * server starts, the start method builds a local Git repository tagged 0.9.0 and a loopback HTTP
 * stub that serves its archive, and it routes the server's outbound requests for the Git host to
 * that stub through a system property. The tests create repositories over the REST API and then
 * call the registry endpoints of hosted, proxy and group repositories; one test calls the upload
 * handler bean directly. All tests share one server, so each one creates repositories under names
 * of its own. The system properties are set before the server starts and cleared after it stops.
 */
package com.telralix.nexus.repository.swift.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.repository.swift.internal.upload.SwiftUploadHandler;
import org.apache.shiro.authz.AuthorizationException;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the Swift format over HTTP in the server started as the product starts, as the admin user: the
 * repositories' REST API, then the registry protocol of hosted, proxy (a Git repository on this machine) and
 * group repositories.
 */
class SwiftRepositoryTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static final String MANIFEST = "// swift-tools-version:5.7\nimport PackageDescription\n";

  @TempDir
  static Path dataDir;

  @TempDir
  static Path gitRoot;

  private static HttpServer gitHost;

  private static NexusServer server;

  private static String base;

  /**
   * A Git repository acme/kit tagged 0.9.0 under gitRoot, and a web server on this machine that serves its
   * archives where the format looks for them (the setting nexus.httpclient.hosts points the Git host here).
   */
  @BeforeAll
  static void start() throws Exception {
    Path work = gitRoot.resolve("acme/kit.git");
    try (Git git = Git.init().setDirectory(work.toFile()).call()) {
      Files.writeString(work.resolve("Package.swift"), MANIFEST);
      git.add().addFilepattern("Package.swift").call();
      git.commit().setMessage("kit").setAuthor("dev", "dev@localhost").setCommitter("dev", "dev@localhost").call();
      // The tag 0.9.0 is the only version the proxy tests expect from this remote.
      git.tag().setName("0.9.0").call();
    }
    // The archive's top folder follows the pattern of the package name followed by the tag.
    byte[] archive = zip("kit-0.9.0/Package.swift", MANIFEST);
    gitHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only this archive path is served; the stub answers any other path with 404.
    gitHost.createContext("/acme/kit/archive/0.9.0.zip", exchange -> {
      exchange.sendResponseHeaders(200, archive.length);
      exchange.getResponseBody().write(archive);
      exchange.close();
    });
    gitHost.start();

    // Port 0 lets the server pick a free port, which is read back through getPort to build base.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    System.setProperty("nexus.format.swift.group.enabled", "true");
    // This maps the Git host name to the stub's loopback port, so archive downloads stay on this
    // machine.
    System.setProperty("nexus.httpclient.hosts", "github.com=127.0.0.1:" + gitHost.getAddress().getPort());
    server = NexusServer.start();
    base = "http://127.0.0.1:" + server.getPort();
  }

  @AfterAll
  static void stop() {
    server.close();
    gitHost.stop(0);
    // The properties are cleared so that they do not carry over to other tests run in the same
    // JVM.
    for (String key : new String[]{"nexus.http.port", "nexus.data.dir", "nexus.format.swift.group.enabled",
        "nexus.httpclient.hosts"}) {
      System.clearProperty(key);
    }
  }

  @Test
  void repositoriesAreCreatedReadAndUpdatedOverRest() throws Exception {
    createHosted("rest-hosted");
    createProxy("rest-proxy");
    createGroup("rest-group", "rest-hosted", "rest-proxy");

    JsonNode hosted = MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body());
    assertEquals("swift", hosted.get("format").asText());
    // createHosted asks for allow_once, and the API returns it in upper case.
    assertEquals("ALLOW_ONCE", hosted.at("/storage/writePolicy").asText());
    assertEquals(base + "/repository/rest-hosted", hosted.get("url").asText());
    assertEquals("file://" + gitRoot, MAPPER.readTree(send(rest("/proxy/rest-proxy").GET()).body())
        .at("/proxy/remoteUrl").asText());
    // The group members come back in the order they were given.
    assertEquals("[\"rest-hosted\",\"rest-proxy\"]", MAPPER.readTree(send(rest("/group/rest-group").GET()).body())
        .at("/group/memberNames").toString());

    // The update replaces the write policy and answers 204 with no body; the read that follows
    // shows ALLOW.
    assertEquals(204, send(rest("/hosted/rest-hosted").PUT(json(hostedRequest("rest-hosted", "default", "allow"))))
        .statusCode());
    assertEquals("ALLOW", MAPPER.readTree(send(rest("/hosted/rest-hosted").GET()).body())
        .at("/storage/writePolicy").asText());
  }

  @Test
  void aRepositoryOnAMissingBlobStoreIsRefused() throws Exception {
    // The blob store named here does not exist, so the create request must fail with 422 and name
    // both the repository and the store.
    HttpResponse<String> response = send(rest("/hosted").POST(json(hostedRequest("lost", "nowhere", "allow"))));

    assertEquals(422, response.statusCode());
    assertTrue(response.body().contains("Repository 'lost' requires blob store 'nowhere', which does not exist"),
        response.body());
  }

  @Test
  void publishesListsFetchesAndDeletesAPackageVersion() throws Exception {
    createHosted("swift-hosted");
    // The manifest sits one folder down in this archive, which the later manifest fetch has to
    // find.
    byte[] archive = zip("kit/Package.swift", MANIFEST);

    // The version is published under a mixed-case scope and name, and the reads below use lower
    // case, so the lookups must ignore case.
    assertEquals(201, send(repository("swift-hosted", "/Acme/Kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archive))).statusCode());

    JsonNode versions = MAPPER.readTree(send(repository("swift-hosted", "/acme/kit").GET()).body());
    assertEquals("/acme/kit/1.0.0", versions.at("/releases/1.0.0/url").asText());
    JsonNode metadata = MAPPER.readTree(send(repository("swift-hosted", "/acme/kit/1.0.0").GET()).body());
    assertEquals("acme.kit", metadata.get("id").asText());
    // The checksum in the metadata is the hex SHA-256 of the exact bytes that were uploaded.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)),
        metadata.at("/resources/0/checksum").asText());
    assertEquals(MANIFEST, send(repository("swift-hosted", "/acme/kit/1.0.0/Package.swift").GET()).body());
    assertArrayEquals(archive, CLIENT.send(repository("swift-hosted", "/acme/kit/1.0.0.zip").GET().build(),
        BodyHandlers.ofByteArray()).body());

    // Deleting the .zip asset removes the version, so a new fetch of it must answer 404.
    assertEquals(204, send(repository("swift-hosted", "/acme/kit/1.0.0.zip").DELETE()).statusCode());
    assertEquals(404, send(repository("swift-hosted", "/acme/kit/1.0.0.zip").GET()).statusCode());
  }

  @Test
  void aReUploadWithoutManifestKeepsTheStoredVersion() throws Exception {
    // The write policy allow permits a second upload, so the refusal that follows comes from the
    // missing manifest and not from the policy.
    assertEquals(201, send(rest("/hosted").POST(json(hostedRequest("swift-redo", "default", "allow")))).statusCode());
    byte[] archive = zip("Package.swift", MANIFEST);
    assertEquals(201, send(repository("swift-redo", "/acme/kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archive))).statusCode());

    // The replacement archive holds no Package.swift, so it is refused with 400 and the stored
    // archive stays byte for byte.
    assertEquals(400, send(repository("swift-redo", "/acme/kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip("README.md", "kit"))))
        .statusCode());
    assertArrayEquals(archive, CLIENT.send(repository("swift-redo", "/acme/kit/1.0.0.zip").GET().build(),
        BodyHandlers.ofByteArray()).body());
  }

  @Test
  void publishesAsTheSwiftClientSendsIt() throws Exception {
    createHosted("swift-client");
    byte[] archive = zip("kit/Package.swift", MANIFEST);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The body is multipart form data with boundary b: a source-archive part holding the zip, then
    // a metadata part holding an empty JSON object, each part separated by CRLF as the format
    // needs.
    body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"source-archive\"; filename=\"source-archive\"\r\n"
        + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.writeBytes(archive);
    body.writeBytes(("\r\n--b\r\nContent-Disposition: form-data; name=\"metadata\"\r\nContent-Type: application/json"
        + "\r\n\r\n{}\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));

    // The boundary declared in Content-Type must match the b used in the body, or the parts cannot
    // be split.
    assertEquals(201, send(repository("swift-client", "/acme/kit/3.0.0").header("Content-Type",
        "multipart/form-data; boundary=b").PUT(BodyPublishers.ofByteArray(body.toByteArray()))).statusCode());
    assertArrayEquals(archive, CLIENT.send(repository("swift-client", "/acme/kit/3.0.0.zip").GET().build(),
        BodyHandlers.ofByteArray()).body());
  }

  @Test
  void configurationAssetsListTheRepositoryAssets() throws Exception {
    createHosted("swift-assets");
    assertEquals(201, send(repository("swift-assets", "/acme/kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip("Package.swift", MANIFEST))))
        .statusCode());
    String assets = base + "/service/rest/v1/configuration/assets?repository=swift-assets";

    // The migration protocol header is sent on both requests to the configuration assets endpoint.
    JsonNode page = MAPPER.readTree(send(authenticated(assets).header("X-Nexus-Migration-Protocol-Version", "1")
        .GET()).body());
    assertTrue(page.get("items").findValuesAsText("path").contains("/acme/kit/1.0.0.zip"), page.toString());
    // A null continuation token means that this one page holds all the assets.
    assertTrue(page.get("continuationToken").isNull());
    // With newerThan set a minute into the future, no asset qualifies and the item list must be
    // empty.
    JsonNode newer = MAPPER.readTree(send(authenticated(assets + "&newerThan=" + (System.currentTimeMillis() + 60000))
        .header("X-Nexus-Migration-Protocol-Version", "1").GET()).body());
    assertEquals(0, newer.get("items").size());
  }

  @Test
  void aMalformedArchiveIsRefused() throws Exception {
    createHosted("swift-strict");

    HttpResponse<String> response = send(repository("swift-strict", "/acme/kit/2.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofString("not a zip")));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Uploaded file is not a valid ZIP archive"), response.body());
    // Nothing may be stored after a refused upload, so even the package listing answers 404.
    assertEquals(404, send(repository("swift-strict", "/acme/kit").GET()).statusCode());
  }

  @Test
  void proxyResolvesAPackageFromAGitRemote() throws Exception {
    createProxy("swift-proxy");

    // The proxy builds its release list from the Git tags, which here is only 0.9.0.
    JsonNode versions = MAPPER.readTree(send(repository("swift-proxy", "/acme/kit").GET()).body());
    assertEquals("/acme/kit/0.9.0", versions.at("/releases/0.9.0/url").asText());
    JsonNode metadata = MAPPER.readTree(send(repository("swift-proxy", "/acme/kit/0.9.0").GET()).body());
    // The download goes through the stub host; the checksum in the metadata must match the SHA-256
    // of the bytes that were served.
    byte[] archive = CLIENT.send(repository("swift-proxy", "/acme/kit/0.9.0.zip").GET().build(),
        BodyHandlers.ofByteArray()).body();
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)),
        metadata.at("/resources/0/checksum").asText());
    assertEquals(404, send(repository("swift-proxy", "/acme/none").GET()).statusCode());
  }

  @Test
  void groupMergesTheVersionsOfItsMembers() throws Exception {
    createHosted("member-hosted");
    createProxy("member-proxy");
    createGroup("swift-group", "member-hosted", "member-proxy");
    // The status of this upload is not checked; only the group's merged listing is asserted.
    send(repository("member-hosted", "/acme/kit/1.0.0").header("Content-Type", "application/zip")
        .PUT(BodyPublishers.ofByteArray(zip("Package.swift", MANIFEST))));

    JsonNode releases = MAPPER.readTree(send(repository("swift-group", "/acme/kit").GET()).body()).get("releases");
    send(repository("member-hosted", "/acme/kit/1.1.0").header("Content-Type", "application/zip")
        .PUT(BodyPublishers.ofByteArray(zip("Package.swift", MANIFEST))));
    // The group is read again after 1.1.0 is published, so the test shows that the merge reflects
    // the new upload and not the first result.
    JsonNode later = MAPPER.readTree(send(repository("swift-group", "/acme/kit").GET()).body()).get("releases");

    assertTrue(releases.has("1.0.0") && releases.has("0.9.0"), releases.toString());
    assertTrue(later.has("1.1.0"), later.toString());
  }

  @Test
  void aComponentUploadWithoutAddPermissionStoresNothing() throws Exception {
    createHosted("swift-guarded");
    // The handler is called directly, with no HTTP layer, so no user is bound to this thread.
    Repository repository = server.getContext().getBean(RepositoryManager.class).get("swift-guarded");
    ComponentUpload upload = new ComponentUpload();
    upload.getFields().putAll(Map.of("scope", "acme", "name", "kit", "version", "1.0.0"));
    AssetUpload asset = new AssetUpload();
    // ZipPart supplies the archive as a form part, which is how the upload handler receives files.
    asset.setPayload(new ZipPart(zip("Package.swift", MANIFEST)));
    upload.getAssetUploads().add(asset);

    // nobody is logged in on this thread, and anonymous may not add to the repository
    assertThrows(AuthorizationException.class,
        () -> server.getContext().getBean(SwiftUploadHandler.class).handle(repository, upload));
    assertEquals(404, send(repository("swift-guarded", "/acme/kit/1.0.0.zip").GET()).statusCode());
  }

  @Test
  void anonymousIsChallenged() throws Exception {
    createHosted("swift-private");

    // The request carries no Authorization header, so it reaches the repository as anonymous.
    HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(
        URI.create(base + "/repository/swift-private/acme/kit")).build(), BodyHandlers.ofString());

    assertEquals(401, response.statusCode());
    // orElse with an empty string makes a missing header fail the assertion instead of throwing.
    assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
  }

  private static void createHosted(final String name) throws Exception {
    // Hosted repositories made by this helper use allow_once, so a version can be written only
    // once.
    assertEquals(201, send(rest("/hosted").POST(json(hostedRequest(name, "default", "allow_once")))).statusCode());
  }

  private static void createProxy(final String name) throws Exception {
    // The proxy points at the local Git root, negative caching is on, and the Swift setting
    // requireAuthentication is false.
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"proxy\":{\"remoteUrl\":\"file://" + gitRoot + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},"
        + "\"negativeCache\":{\"enabled\":true,\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,"
        + "\"autoBlock\":true},\"swift\":{\"requireAuthentication\":false}}";
    assertEquals(201, send(rest("/proxy").POST(json(request))).statusCode());
  }

  private static void createGroup(final String name, final String... members) throws Exception {
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\"},"
        + "\"group\":{\"memberNames\":" + MAPPER.writeValueAsString(members) + "}}";
    assertEquals(201, send(rest("/group").POST(json(request))).statusCode());
  }

  private static String hostedRequest(final String name, final String blobStore, final String writePolicy) {
    // The JSON is assembled by concatenation, so names and stores must not contain quotes; strict
    // content-type validation is always on.
    return "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"" + blobStore
        + "\",\"strictContentTypeValidation\":true,\"writePolicy\":\"" + writePolicy + "\"}}";
  }

  /**
   * A byte payload that also reports form-part data: file name kit.zip, field name swift.asset,
   * and not a plain form field.
   */
  private static final class ZipPart
      extends BytesPayload
      implements PartPayload
  {
    private ZipPart(final byte[] bytes) {
      super(bytes, "application/zip");
    }

    @Override
    public String getName() {
      return "kit.zip";
    }

    @Override
    public String getFieldName() {
      return "swift.asset";
    }

    @Override
    public boolean isFormField() {
      return false;
    }
  }

  /**
   * The archive holds one entry; closing the stream at the end of the try writes the central
   * directory before the bytes are taken.
   */
  private static byte[] zip(final String entry, final String content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static HttpRequest.BodyPublisher json(final String body) {
    return BodyPublishers.ofString(body);
  }

  private static HttpRequest.Builder rest(final String path) {
    // Each REST path is resolved under the Swift repositories API, and every request declares a
    // JSON content type.
    return authenticated(base + "/service/rest/v1/repositories/swift" + path).header("Content-Type",
        "application/json");
  }

  private static HttpRequest.Builder repository(final String name, final String path) {
    return authenticated(base + "/repository/" + name + path);
  }

  private static HttpRequest.Builder authenticated(final String uri) {
    // Every request carries Basic authentication for the admin user, encoded in Base64 from name
    // and password.
    return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    // Responses are read as strings; binary downloads use CLIENT directly with a byte-array
    // handler.
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}

/*
 * Plays a Composer remote on a loopback JDK HttpServer that serves packages.json, the metadata of
 * one package and that package's zip. It then boots NexusServer on another free port with a
 * temporary data directory and checks the Composer proxy REST API and the content a proxy of that
 * remote serves. start() fills the static remote, remoteUrl, server and base before any test, and
 * stop() shuts both servers and clears the properties it set. Each test creates a repository under
 * a name of its own because every test shares the one server. Requests go through rest() or
 * repository(), both built on authenticated(), and send() reads the body as text.
 */
package com.telralix.nexus.repository.composer;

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
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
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
 * Drives the Composer format over HTTP in the server started as the product starts, as the admin user: the
 * proxy repositories' REST API, then a proxy of a Composer repository served on this machine.
 */
class ComposerProxyRepositoryTest
{
  /**
   * One Jackson mapper parses every JSON response of the tests.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Built once when the class loads, so the bytes the remote serves and the bytes the archive test
   * compares against are the same array.
   */
  private static final byte[] ARCHIVE = zip();

  @TempDir
  static Path dataDir;

  private static HttpServer remote;

  private static String remoteUrl;

  private static NexusServer server;

  private static String base;

  /**
   * A Composer repository on this machine: its packages.json, the metadata of acme/lib (version 1.0.0, whose
   * archive it serves under /dist) and the archive.
   */
  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the OS pick a free port, and the port actually bound is read back into
    // remoteUrl. This has to happen before the metadata below is built, because that metadata
    // embeds remoteUrl.
    remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
    // The metadata-url template points at this remote; the proxy test expects it rewritten to the
    // proxy's own URL.
    serve("/packages.json", "{\"metadata-url\":\"/p2/%package%.json\"}".getBytes(StandardCharsets.UTF_8));
    // The dist URL points back at this remote, so the proxy must rewrite it and fetch the archive
    // from here. The git source entry is there to check that the proxy drops it.
    serve("/p2/acme/lib.json", ("{\"packages\":{\"acme/lib\":[{\"name\":\"acme/lib\",\"version\":\"1.0.0\","
        + "\"source\":{\"type\":\"git\",\"url\":\"https://git.example/acme/lib.git\"},\"dist\":{\"type\":\"zip\","
        + "\"url\":\"" + remoteUrl + "/dist/acme-lib-1.0.0.zip\"}}]}}").getBytes(StandardCharsets.UTF_8));
    serve("/dist/acme-lib-1.0.0.zip", ARCHIVE);
    // Started before the server under test, so proxies created by the tests can reach it at once.
    remote.start();

    // Port 0 again gives a free port, which server.getPort() reports once the server has started;
    // the data directory points at the temporary one.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    server = NexusServer.start();
    base = "http://127.0.0.1:" + server.getPort();
  }

  @AfterAll
  static void stop() {
    // Clearing the properties keeps later test classes in the same JVM from inheriting this port
    // and data directory.
    server.close();
    remote.stop(0);
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void proxyIsCreatedReadAndUpdatedOverRest() throws Exception {
    // Creation answers 201; the GETs that follow check that format, type and remote URL
    // round-trip.
    assertEquals(201, send(rest("").POST(json(request("rest-proxy", "default", 1440)))).statusCode());

    JsonNode read = MAPPER.readTree(send(rest("/rest-proxy").GET()).body());
    assertEquals("composer", read.get("format").asText());
    assertEquals("proxy", read.get("type").asText());
    assertEquals(remoteUrl, read.at("/proxy/remoteUrl").asText());

    // Updating the same name with metadataMaxAge 60 instead of 1440 answers 204, and the next GET
    // shows that the new value was stored.
    assertEquals(204, send(rest("/rest-proxy").PUT(json(request("rest-proxy", "default", 60)))).statusCode());
    assertEquals(60, MAPPER.readTree(send(rest("/rest-proxy").GET()).body()).at("/proxy/metadataMaxAge").asInt());
  }

  @Test
  void aProxyOnAMissingBlobStoreIsRefused() throws Exception {
    // Blob store "nowhere" is never created, so creation is refused with 422 and a message naming
    // both the repository and the store.
    HttpResponse<String> response = send(rest("").POST(json(request("lost", "nowhere", 1440))));

    assertEquals(422, response.statusCode());
    // The body is passed as the failure message so that a mismatch shows what the server said.
    assertTrue(response.body().contains("Repository 'lost' requires blob store 'nowhere', which does not exist"),
        response.body());
  }

  @Test
  void proxyServesPackagesMetadataAndArchiveOfTheRemote() throws Exception {
    assertEquals(201, send(rest("").POST(json(request("composer-proxy", "default", 1440)))).statusCode());
    String repositoryUrl = base + "/repository/composer-proxy";

    // packages.json comes back with its metadata-url moved under the proxy's own URL.
    JsonNode packages = MAPPER.readTree(send(repository("composer-proxy", "/packages.json").GET()).body());
    assertEquals(repositoryUrl + "/p2/%package%.json", packages.get("metadata-url").asText());

    // In a JSON Pointer, "~1" escapes "/", so this selects the first version entry under the key
    // "acme/lib".
    JsonNode version = MAPPER.readTree(send(repository("composer-proxy", "/p2/acme/lib.json").GET()).body())
        .at("/packages/acme~1lib/0");
    String distUrl = version.at("/dist/url").asText();
    // The dist URL is rewritten into the repository path name/version/file, and the source entry
    // is removed.
    assertEquals(repositoryUrl + "/acme/lib/1.0.0/acme-lib-1.0.0.zip", distUrl);
    assertFalse(version.has("source"));

    // Uses a byte handler instead of send(), because reading the zip as a String could alter its
    // bytes.
    HttpResponse<byte[]> archive = CLIENT.send(authenticated(distUrl).GET().build(), BodyHandlers.ofByteArray());
    assertEquals(200, archive.statusCode());
    assertArrayEquals(ARCHIVE, archive.body());
  }

  @Test
  void anArchiveOfAVersionTheMetadataLacksIsNotFound() throws Exception {
    assertEquals(201, send(rest("").POST(json(request("composer-unlisted", "default", 1440)))).statusCode());

    // The path has the right shape, but version 9.9.9 is not in the remote metadata, so the proxy
    // answers 404.
    assertEquals(404, send(repository("composer-unlisted", "/acme/lib/9.9.9/acme-lib-9.9.9.zip").GET())
        .statusCode());
  }

  /**
   * Only the name, the blob store and metadataMaxAge vary; remoteUrl is always this test's remote.
   * The values are concatenated without JSON escaping, so they must not contain quotes.
   */
  private static String request(final String name, final String blobStore, final int metadataMaxAge) {
    return "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"" + blobStore + "\","
        + "\"strictContentTypeValidation\":true},\"proxy\":{\"remoteUrl\":\"" + remoteUrl + "\","
        + "\"contentMaxAge\":1440,\"metadataMaxAge\":" + metadataMaxAge + "},\"negativeCache\":{\"enabled\":true,"
        + "\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,\"autoBlock\":true}}";
  }

  /**
   * HttpServer contexts match by path prefix, and every method gets 200 with the fixed body and
   * its exact length.
   */
  private static void serve(final String path, final byte[] body) {
    remote.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  /**
   * One entry holding a composer.json. The IOException is wrapped because this method runs from a
   * static initializer, which cannot throw checked exceptions.
   */
  private static byte[] zip() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("lib/composer.json"));
      zip.write("{\"name\":\"acme/lib\",\"description\":\"A library\"}".getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  private static HttpRequest.BodyPublisher json(final String body) {
    return BodyPublishers.ofString(body);
  }

  private static HttpRequest.Builder rest(final String path) {
    return authenticated(base + "/service/rest/v1/repositories/composer/proxy" + path)
        .header("Content-Type", "application/json");
  }

  private static HttpRequest.Builder repository(final String name, final String path) {
    return authenticated(base + "/repository/" + name + path);
  }

  /**
   * Basic authentication as the admin user, encoded in UTF-8 then Base64, is added to every
   * request these helpers build.
   */
  private static HttpRequest.Builder authenticated(final String uri) {
    return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}

/*
 * Starts TestServer with its flag set to true, then applies one migration configuration: two
 * hosted Docker repositories, a group over both with docker-member as its write member, and a
 * group over docker-member with no write member. The test uploads blobs and a manifest through the
 * write group, reads them back from the members directly and tries the same manifest against the
 * group without a write member. pushBlob uploads in two parts, and every response is read as bytes
 * by send().
 */
package com.telralix.nexus.repository.docker;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

import com.google.common.hash.Hashing;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.tags.TestServer.MAPPER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Deploying to a Docker group in the server started with the professional edition put there by this test: the
 * push lands in the group's writable member.
 */
class DockerGroupDeployProTest
{
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, true);
    // The protocol header accompanies a single repository_list of four repositories.
    HttpResponse<String> applied = server.send(server.rest("/v1/configuration")
        .header("X-Nexus-Migration-Protocol-Version", "1")
        .PUT(TestServer.body("{\"configurationXOs\":[{\"configurationTypeId\":\"repository_list\","
            + "\"repositoryConfigurationXOs\":["
            + hosted("docker-first") + "," + hosted("docker-member") + ","
            + "{\"repositoryName\":\"docker-deploy\",\"recipeName\":\"docker-group\",\"online\":true,"
            + "\"attributes\":{\"group\":{\"memberNames\":[\"docker-first\",\"docker-member\"],"
            + "\"groupWriteMember\":\"docker-member\"}}},"
            + "{\"repositoryName\":\"docker-read\",\"recipeName\":\"docker-group\",\"online\":true,"
            + "\"attributes\":{\"group\":{\"memberNames\":[\"docker-member\"]}}}]}]}")));
    // Four applied entries, one per repository; the body becomes the failure message.
    assertEquals(4, MAPPER.readTree(applied.body()).get("appliedConfigurations").size(), applied.body());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void anImagePushedThroughTheGroupLandsInItsWritableMember() throws Exception {
    // "{}" is 2 bytes and the layer text is 18 bytes, matching the sizes written in the manifest.
    byte[] config = "{}".getBytes();
    byte[] layer = "layer of the image".getBytes();
    // pushBlob runs while the string is built, so both blobs are uploaded through the group before
    // the manifest is sent.
    String manifest = "{\"schemaVersion\":2,\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
        + "\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":2,\"digest\":\""
        + pushBlob(config) + "\"},\"layers\":[{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\","
        + "\"size\":18,\"digest\":\"" + pushBlob(layer) + "\"}]}";

    assertEquals(201, putManifest("docker-deploy", manifest).statusCode());

    // The member holds the manifest and layer, and docker-first does not (404). The group without
    // a write member refuses the push with 400.
    assertArrayEquals(manifest.getBytes(), get("/repository/docker-member/v2/acme/app/manifests/1.0").body());
    assertArrayEquals(layer, get("/repository/docker-member/v2/acme/app/blobs/" + digest(layer)).body());
    assertEquals(404, get("/repository/docker-first/v2/acme/app/manifests/1.0").statusCode());
    assertEquals(400, putManifest("docker-read", manifest).statusCode());
  }

  /**
   * Pushes the blob through the group: starts the upload, sends a chunk and completes it with the digest.
   */
  private static String pushBlob(final byte[] blob) throws Exception {
    String uploads = "/repository/docker-deploy/v2/acme/app/blobs/uploads/";
    // The server returns an upload id in Docker-Upload-UUID, and the upload URL is built from it.
    HttpResponse<byte[]> started = send(server.request(uploads).POST(BodyPublishers.noBody()));
    assertEquals(202, started.statusCode(), new String(started.body()));
    String upload = uploads + started.headers().firstValue("Docker-Upload-UUID").orElseThrow();
    // The PATCH sends only byte 0 and the completing PUT sends the rest, so an 18-byte layer goes
    // as 1 plus 17. The blob needs at least one byte, or the byte range here is out of bounds.
    assertEquals(202, send(server.request(upload).method("PATCH", BodyPublishers.ofByteArray(blob, 0, 1)))
        .statusCode());
    String digest = digest(blob);
    HttpResponse<byte[]> completed = send(server.request(upload + "?digest=" + digest)
        .PUT(BodyPublishers.ofByteArray(blob, 1, blob.length - 1)));
    assertEquals(201, completed.statusCode(), new String(completed.body()));
    return digest;
  }

  /**
   * Always targets image acme/app with tag 1.0 and the schema 2 manifest media type.
   */
  private static HttpResponse<byte[]> putManifest(final String repository, final String manifest) throws Exception {
    return send(server.request("/repository/" + repository + "/v2/acme/app/manifests/1.0")
        .header("Content-Type", "application/vnd.docker.distribution.manifest.v2+json")
        .PUT(BodyPublishers.ofString(manifest)));
  }

  /**
   * A hosted Docker repository on the default blob store.
   */
  private static String hosted(final String name) {
    return "{\"repositoryName\":\"" + name + "\",\"recipeName\":\"docker-hosted\",\"online\":true,"
        + "\"attributes\":{\"storage\":{\"blobStoreName\":\"default\"}}}";
  }

  private static HttpResponse<byte[]> get(final String path) throws Exception {
    return send(server.request(path).GET());
  }

  /**
   * Bodies are read as bytes so manifests and layers compare exactly.
   */
  private static HttpResponse<byte[]> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofByteArray());
  }

  /**
   * Guava's HashCode prints as lowercase hex; with the "sha256:" prefix this is the digest form
   * the registry compares.
   */
  private static String digest(final byte[] bytes) {
    return "sha256:" + Hashing.sha256().hashBytes(bytes);
  }
}

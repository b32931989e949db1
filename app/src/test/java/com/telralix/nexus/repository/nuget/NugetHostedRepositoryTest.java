/*
 * Creates the repository from the first configuration given by
 * NugetDefaultRepositoriesContributor, then pushes packages built in memory and reads them back
 * over the V3 JSON endpoints, the V2 OData feed, direct id and version paths and the components
 * and search REST APIs. All tests share one server and repository, so tests that store packages
 * use their own package ids. Every package from nupkg has authors me and tags foo bar, which the
 * search test queries, and the paths under REPO assume the created repository is named
 * nuget-hosted.
 */
package com.telralix.nexus.repository.nuget;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.repository.nuget.internal.NugetDefaultRepositoriesContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives a hosted NuGet repository (the default one the NuGet contributor describes) in the server started as the
 * product starts: push, the V3 API (service index, versions, content, registrations, search), the V2 OData feed,
 * download and delete by id and version, the components upload and search.
 */
class NugetHostedRepositoryTest
{
  @TempDir
  static Path dataDir;

  /**
   * Used where a byte body is needed or where the request must go out without the server's default
   * headers.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static TestServer server;

  private static final String REPO = "/repository/nuget-hosted";

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
    RepositoryManager repositoryManager = server.context().getBean(RepositoryManager.class);
    // Only the first contributed configuration is created.
    repositoryManager.create(server.context().getBean(NugetDefaultRepositoriesContributor.class)
        .getRepositoryConfigurations().get(0));
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void pushedPackagesAreServedOverV3AndV2() throws Exception {
    // Pushed as version 1.0; the paths and lists below expect it as 1.0.0.
    byte[] release = nupkg("Foo.Bar", "1.0", "A bar of foo");
    assertEquals(201, push(release).statusCode());
    assertEquals(201, push(nupkg("Foo.Bar", "2.0.0-beta", "A bar of foo")).statusCode());
    // Bytes that are not a package zip are refused with 400.
    assertEquals(400, push("not a package".getBytes(StandardCharsets.UTF_8)).statusCode());

    JsonNode index = server.json(server.request(REPO + "/index.json"));
    assertTrue(index.get("resources").toString().contains(REPO + "/v3/content/"));
    // Versions are listed under the lowercased id, both release and prerelease, in this order.
    assertEquals("[\"1.0.0\",\"2.0.0-beta\"]",
        server.json(server.request(REPO + "/v3/content/foo.bar/index.json")).get("versions").toString());
    HttpResponse<byte[]> content = CLIENT.send(
        server.request(REPO + "/v3/content/foo.bar/1.0.0/foo.bar.1.0.0.nupkg").build(), BodyHandlers.ofByteArray());
    assertArrayEquals(release, content.body());

    JsonNode registration = server.json(server.request(REPO + "/v3/registration/foo.bar/index.json"));
    // A single registration page holds both versions, with the prerelease as its upper bound.
    assertEquals(2, registration.at("/items/0/count").asInt());
    assertEquals("2.0.0-beta", registration.at("/items/0/upper").asText());
    assertEquals("A bar of foo", registration.at("/items/0/items/0/catalogEntry/description").asText());
    JsonNode leaf = server.json(server.request(REPO + "/v3/registration/foo.bar/1.0.0.json"));
    // The leaf's packageContent equals the one in the registration page and points at the V3
    // content URL of the release.
    assertEquals(registration.at("/items/0/items/0/packageContent").asText(), leaf.path("packageContent").asText());
    assertTrue(leaf.path("packageContent").asText().endsWith(REPO + "/v3/content/foo.bar/1.0.0/foo.bar.1.0.0.nupkg"),
        leaf.toString());

    JsonNode search = server.json(server.request(REPO + "/v3/query/0?q=bar"));
    // Without the prerelease flag only the release matches; with it, the first hit is the beta.
    assertEquals(1, search.get("totalHits").asInt());
    assertEquals("1.0.0", search.at("/data/0/version").asText());
    assertEquals("2.0.0-beta", server.json(server.request(REPO + "/v3/query/0?q=bar&prerelease=true"))
        .at("/data/0/version").asText());

    // The V2 feed looked up by quoted id lists both versions.
    String feed = server.send(server.request(REPO + "/FindPackagesById()?id='Foo.Bar'")).body();
    assertTrue(feed.contains("<d:Version>1.0.0</d:Version>") && feed.contains("<d:Version>2.0.0-beta</d:Version>"),
        feed);
    // The count endpoint answers with the bare number as text.
    assertEquals("1", server.send(server.request(REPO + "/Search()/$count?searchTerm='bar'&includePrerelease=false"))
        .body());
    // 1.0.0 is reported as latest version even though the higher 2.0.0-beta is stored.
    assertTrue(server.send(server.request(REPO + "/Packages(Id='Foo.Bar',Version='1.0.0')")).body()
        .contains("<d:IsLatestVersion m:type=\"Edm.Boolean\">true</d:IsLatestVersion>"));

    assertEquals(200, server.send(server.request(REPO + "/Foo.Bar/1.0.0")).statusCode());
    // Delete answers 204, and the same path then gives 404.
    assertEquals(204, server.send(server.request(REPO + "/Foo.Bar/1.0.0").DELETE()).statusCode());
    assertEquals(404, server.send(server.request(REPO + "/Foo.Bar/1.0.0")).statusCode());
  }

  @Test
  void uploadedPackagesAreFoundBySearch() throws Exception {
    // Upload goes through the components API under the nuget.asset field; the body is shown if the
    // status is not 204.
    HttpResponse<String> upload = server.send(server.multipart("/v1/components?repository=nuget-hosted",
        Map.of("nuget.asset", nupkg("Uploaded.Pkg", "3.1.0", "uploaded"))));
    assertEquals(204, upload.statusCode(), upload.body());
    JsonNode found = server.json(server.rest("/v1/search?format=nuget&nuget.id=Uploaded.Pkg"));
    assertEquals("3.1.0", found.at("/items/0/version").asText());
  }

  @Test
  void refusedUploadsAreAnsweredWithTheReason() throws Exception {
    HttpResponse<String> invalid = server.send(server.multipart("/v1/components?repository=nuget-hosted",
        Map.of("nuget.asset", "not a package".getBytes())));
    assertEquals(400, invalid.statusCode());
    // A refused upload returns the reason as the plain body.
    assertEquals("Unable to get valid component from supplied file", invalid.body());
    assertEquals(401, server.send(server.multipart("/v1/components?repository=nuget-hosted",
        Map.of("nuget.asset", nupkg("Anon", "1.0.0", "x"))).setHeader("Authorization", "None")).statusCode());
  }

  @Test
  void pushedPackagesAreFoundByAuthorsTagsAndPrerelease() throws Exception {
    // A prerelease version, which the is_prerelease filters below tell apart.
    assertEquals(201, push(nupkg("Tagged.Pkg", "1.0.0-rc", "tagged")).statusCode());

    JsonNode found = server.json(server.rest("/v1/search?nuget.id=Tagged.Pkg&nuget.authors=me&nuget.tags=bar"
        + "&nuget.is_prerelease=true"));

    assertEquals("1.0.0-rc", found.at("/items/0/version").asText(), found.toString());
    // The SHA-1 is reported as 40 hex characters.
    assertEquals(40, found.at("/items/0/assets/0/checksum/sha1").asText().length(), found.toString());
    // A wrong author or a false prerelease filter leaves zero items.
    assertEquals(0, server.json(server.rest("/v1/search?nuget.id=Tagged.Pkg&nuget.authors=nobody")).get("items")
        .size());
    assertEquals(0, server.json(server.rest("/v1/search?nuget.id=Tagged.Pkg&nuget.is_prerelease=false"))
        .get("items").size());
  }

  @Test
  void pushNeedsALogin() throws Exception {
    // Built directly instead of through server.request, so no credentials are sent and the push
    // gets 401.
    HttpResponse<String> response = CLIENT.send(java.net.http.HttpRequest.newBuilder(
        java.net.URI.create(server.serverUrl() + REPO + "/")).PUT(BodyPublishers.ofByteArray(nupkg("Anon", "1.0.0", "x")))
        .build(), BodyHandlers.ofString());
    assertEquals(401, response.statusCode());
  }

  private static HttpResponse<String> push(final byte[] pkg) throws Exception {
    return server.send(server.request(REPO + "/").PUT(BodyPublishers.ofByteArray(pkg)));
  }

  /**
   * Writes a nuspec at the zip root and one library file, closing each entry before the next; id,
   * version and description go into the XML unescaped.
   */
  private static byte[] nupkg(final String id, final String version, final String description) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(id + ".nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
          + "<metadata><id>" + id + "</id><version>" + version + "</version><authors>me</authors><description>"
          + description + "</description><tags>foo bar</tags></metadata></package>").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
      zip.putNextEntry(new ZipEntry("lib/net8.0/" + id + ".dll"));
      zip.write(new byte[]{1, 2, 3});
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}

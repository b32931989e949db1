/*
 * Runs one server for the whole class and checks how NuGet proxies and groups serve the packages
 * of a hosted repository on that same server. The start method creates the hosted repository and
 * pushes three packages into it. It then creates a V3 and a V2 proxy whose remote is that hosted
 * repository, a group for each proxy, and a second hosted repository paired with the V3 proxy in a
 * mixed group. The tests read the shared server and the stored package bytes over HTTP, so they
 * depend on everything that start creates. Two tests add further repositories that read a
 * throwaway local HTTP stub.
 */
package com.telralix.nexus.repository.nuget;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * NuGet proxies of a hosted repository of the same server (one per protocol version) and groups of a proxy and
 * the hosted repository, in the server started as the product starts; the V2 feed's filter and order.
 */
class NugetProxyGroupRepositoryTest
{
  @TempDir
  static Path dataDir;

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private static TestServer server;

  private static byte[] release;

  private static byte[] local;

  @BeforeAll
  static void start() throws Exception {
    // The server is kept in a static field so that every test and the create helper use the same
    // running instance and its bean context.
    server = TestServer.start(dataDir, false);
    // The proxies created below read this URL, so they fetch from the hosted repository through
    // the server's own HTTP endpoint.
    String hosted = server.serverUrl() + "/repository/nuget-hosted";
    create("nuget-hosted", "nuget-hosted", Map.of("storage", storage("ALLOW")));
    release = nupkg("Foo.Bar", "1.0.0");
    // The set holds a release and a prerelease of one id plus a second id; the version lists, the
    // search and the latest-version filter below all rely on this mix.
    for (byte[] pkg : List.of(release, nupkg("Foo.Bar", "2.0.0-beta"), nupkg("Zed.Lib", "0.5.0"))) {
      // Each package is pushed with a PUT to the repository root and must answer 201 before any
      // proxy is created, so the proxies find content from their first request.
      assertEquals(201, server.send(server.request("/repository/nuget-hosted/").PUT(BodyPublishers.ofByteArray(pkg)))
          .statusCode());
    }
    // A V3 proxy takes the service index as its remote, while the V2 proxy below takes the feed
    // root with a trailing slash.
    create("v3-proxy", "nuget-proxy", proxy(hosted + "/index.json", "V3"));
    create("v2-proxy", "nuget-proxy", proxy(hosted + "/", "V2"));
    // The groups list the proxy before the hosted repository, so both members hold the same
    // packages.
    create("v3-group", "nuget-group", group("v3-proxy", "nuget-hosted"));
    create("v2-group", "nuget-group", group("v2-proxy", "nuget-hosted"));
    // A separate hosted repository gives the mixed group a package held only by this member, while
    // Foo.Bar reaches that group only through the V3 proxy.
    create("nuget-local", "nuget-hosted", Map.of("storage", storage("ALLOW")));
    local = nupkg("Local.Lib", "3.0.0");
    assertEquals(201, server.send(server.request("/repository/nuget-local/").PUT(BodyPublishers.ofByteArray(local)))
        .statusCode());
    create("v3-mixed", "nuget-group", group("v3-proxy", "nuget-local"));
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void v3ProxyAndGroupServeTheHostedPackagesUnderTheirOwnUrls() throws Exception {
    for (String name : List.of("v3-proxy", "v3-group")) {
      String base = "/repository/" + name;
      JsonNode index = json(name, "/index.json");
      // The service index must point at this repository's own registration URL, not at the hosted
      // repository that the proxy reads.
      assertTrue(index.toString().contains(base + "/v3/registration/"), index.toString());
      // The flat container lists the versions in order, with the prerelease included: 1.0.0 then
      // 2.0.0-beta.
      assertEquals("[\"1.0.0\",\"2.0.0-beta\"]", json(name, "/v3/content/foo.bar/index.json").get("versions").toString());
      JsonNode registration = json(name, "/v3/registration/foo.bar/index.json");
      // The path selects the first leaf of the first page, which is the lowest version, 1.0.0, so
      // its content must equal the release bytes.
      String content = registration.at("/items/0/items/0/packageContent").asText();
      assertTrue(content.contains(base + "/v3/content/"), registration.toString());
      // The absolute URL is cut from the repository path onward so that the bytes helper can
      // request it relative to the server.
      assertArrayEquals(release, bytes(content.substring(content.indexOf(base))));
      JsonNode search = json(name, "/v3/query/0?q=zed");
      assertEquals("Zed.Lib", search.at("/data/0/id").asText(), search.toString());
      assertTrue(search.at("/data/0/registration").asText().contains(base + "/v3/registration/"), search.toString());
    }
    // A V3 group is expected to answer a V2 feed query with 502.
    assertEquals(502, server.send(server.request("/repository/v3-group/FindPackagesById()?id='Foo.Bar'")).statusCode());
  }

  @Test
  void aV3GroupServesAPackageOnlyOneMemberHolds() throws Exception {
    String base = "/repository/v3-mixed";
    // Each id is listed only with its own versions, so the group does not mix versions across
    // members.
    Map<String, String> versions = Map.of("foo.bar", "[\"1.0.0\",\"2.0.0-beta\"]", "local.lib", "[\"3.0.0\"]");
    Map<String, byte[]> packages = Map.of("foo.bar", release, "local.lib", local);
    for (String id : List.of("foo.bar", "local.lib")) {
      assertEquals(versions.get(id), json("v3-mixed", "/v3/content/" + id + "/index.json").get("versions").toString());
      JsonNode registration = json("v3-mixed", "/v3/registration/" + id + "/index.json");
      String content = registration.at("/items/0/items/0/packageContent").asText();
      assertTrue(content.contains(base + "/v3/content/"), registration.toString());
      assertArrayEquals(packages.get(id), bytes(content.substring(content.indexOf(base))));
    }
    // An unknown id must give 404 on the flat container, the registration and the package
    // download.
    for (String path : List.of("/v3/content/no.such/index.json", "/v3/registration/no.such/index.json",
        "/v3/content/no.such/1.0.0/no.such.1.0.0.nupkg")) {
      assertEquals(404, server.send(server.request(base + path)).statusCode(), path);
    }
  }

  @Test
  void aV3GroupSkipsAMemberWhoseRegistrationIndexHasNoPageList() throws Exception {
    // Port 0 makes the system pick a free loopback port, which the next line reads back to build
    // the remote URL.
    HttpServer remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
    // The stub's registration index has a null page list, and the group must fall back to the
    // hosted member for that id.
    Map<String, String> answers = Map.of("/index.json", "{\"version\":\"3.0.0\",\"resources\":[{\"@id\":\""
        + remoteUrl + "/registration/\",\"@type\":\"RegistrationsBaseUrl\"}]}",
        "/registration/foo.bar/index.json", "{\"count\":0,\"items\":null}");
    serve(remote, answers);
    try {
      Map<String, Map<String, Object>> proxy = new HashMap<>(proxy(remoteUrl + "/index.json", "V3"));
      // The stub ignores credentials, so the proxy is created without the admin credentials that
      // the proxy helper adds.
      proxy.remove("httpclient");
      create("pageless-proxy", "nuget-proxy", proxy);
      create("v3-pageless", "nuget-group", group("pageless-proxy", "nuget-hosted"));

      HttpResponse<String> response =
          server.send(server.request("/repository/v3-pageless/v3/registration/foo.bar/index.json"));

      assertEquals(200, response.statusCode(), response.body());
      JsonNode registration = TestServer.MAPPER.readTree(response.body());
      // The page bounds come from the hosted member alone: lower 1.0.0 and upper 2.0.0-beta.
      assertEquals("1.0.0", registration.at("/items/0/lower").asText(), response.body());
      assertEquals("2.0.0-beta", registration.at("/items/0/upper").asText(), response.body());
      assertArrayEquals(release, bytes("/repository/v3-pageless/v3/content/foo.bar/1.0.0/foo.bar.1.0.0.nupkg"));
    }
    finally {
      // Stopping the stub in finally frees its port even when an assertion fails.
      remote.stop(0);
    }
  }

  @Test
  void aV3ProxyAsksTheRegistrationServiceOfSemVer2PackagesWhenTheRemoteHasSeveral() throws Exception {
    HttpServer remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
    // The index names two registration bases; only the one typed RegistrationsBaseUrl/3.6.0 knows
    // 2.0.0-beta.1, so that upper bound proves the proxy chose it.
    serve(remote, Map.of("/index.json", "{\"version\":\"3.0.0\",\"resources\":[{\"@id\":\"" + remoteUrl
        + "/semver1/\",\"@type\":\"RegistrationsBaseUrl\"},{\"@id\":\"" + remoteUrl
        + "/semver2/\",\"@type\":\"RegistrationsBaseUrl/3.6.0\"}]}",
        "/semver1/foo.bar/index.json", "{\"count\":1,\"items\":[{\"lower\":\"1.0.0\",\"upper\":\"1.0.0\"}]}",
        "/semver2/foo.bar/index.json", "{\"count\":1,\"items\":[{\"lower\":\"1.0.0\",\"upper\":\"2.0.0-beta.1\"}]}"));
    try {
      create("two-hives-proxy", "nuget-proxy", proxy(remoteUrl + "/index.json", "V3"));

      JsonNode registration = json("two-hives-proxy", "/v3/registration/foo.bar/index.json");

      assertEquals("2.0.0-beta.1", registration.at("/items/0/upper").asText(), registration.toString());
    }
    finally {
      remote.stop(0);
    }
  }

  @Test
  void v2ProxyAndGroupServeTheHostedFeedAndPackages() throws Exception {
    for (String name : List.of("v2-proxy", "v2-group")) {
      // The OData query by id must bring both versions, once through the proxy and once through
      // the group.
      String feed = server.send(server.request("/repository/" + name + "/FindPackagesById()?id='Foo.Bar'")).body();
      assertTrue(feed.contains("<d:Version>1.0.0</d:Version>") && feed.contains("<d:Version>2.0.0-beta</d:Version>"),
          feed);
      // The content link in the feed must point under the requesting repository, not under the
      // hosted one.
      assertTrue(feed.contains("/repository/" + name + "/Foo.Bar/1.0.0\"/>"), feed);
      assertArrayEquals(release, bytes("/repository/" + name + "/Foo.Bar/1.0.0"));
    }
  }

  @Test
  void theHealthCheckFlagsTheStartedV2Proxy() {
    // The check is looked up by its registered name; the running v2-proxy must make it unhealthy
    // and be named in its message.
    HealthCheck.Result result = server.context().getBean(HealthCheckRegistry.class)
        .runHealthCheck("NuGet V2 repositories");
    assertFalse(result.isHealthy(), result.getMessage());
    assertTrue(result.getMessage().contains("v2-proxy"), result.getMessage());
  }

  @Test
  void theV2FeedIsFilteredAndOrdered() throws Exception {
    // Sorted by Id descending, Zed.Lib comes before Foo.Bar, and the latest-version filter must
    // leave out the prerelease.
    String latest = server.send(server.request("/repository/nuget-hosted/Search()?$filter=IsLatestVersion"
        + "&$orderby=Id%20desc")).body();
    assertTrue(latest.indexOf("<d:Id>Zed.Lib</d:Id>") < latest.indexOf("<d:Id>Foo.Bar</d:Id>"), latest);
    assertTrue(!latest.contains("2.0.0-beta"), latest);
    // Filtering on the lowercased id keeps only Foo.Bar, and sorting by Version descending puts
    // 2.0.0-beta before 1.0.0.
    String versions = server.send(server.request("/repository/nuget-hosted/Packages()"
        + "?$filter=tolower(Id)%20eq%20'foo.bar'&$orderby=Version%20desc")).body();
    assertTrue(versions.indexOf("2.0.0-beta") < versions.indexOf("<d:Version>1.0.0"), versions);
    assertTrue(!versions.contains("Zed.Lib"), versions);
    // A filter that ends before its operand must be refused with 400.
    assertEquals(400, server.send(server.request("/repository/nuget-hosted/Packages()?$filter=Id%20eq%20")).statusCode());
  }

  private static JsonNode json(final String repository, final String path) throws Exception {
    // The helper prefixes the repository path and lets the server parse the JSON body.
    return server.json(server.request("/repository/" + repository + path));
  }

  /**
   * The remote answers each path of the map with its JSON, any other with 404.
   */
  private static void serve(final HttpServer remote, final Map<String, String> answers) {
    // A context on the root path catches every request, so paths missing from the map reach the
    // 404 branch.
    remote.createContext("/", exchange -> {
      String answer = answers.get(exchange.getRequestURI().getPath());
      byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // A length of -1 sends the 404 with no body, while a 200 declares the exact byte count of
      // the JSON.
      exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    remote.start();
  }

  private static byte[] bytes(final String path) throws Exception {
    // The bytes are read with a byte-array handler, so binary package content is not decoded as
    // text the way the server's string send would decode it.
    HttpResponse<byte[]> response = CLIENT.send(server.request(path).build(), BodyHandlers.ofByteArray());
    assertEquals(200, response.statusCode(), path);
    return response.body();
  }

  private static void create(final String name, final String recipe, final Map<String, Map<String, Object>> attributes)
      throws Exception
  {
    // Repositories are created through the RepositoryManager bean rather than over REST.
    RepositoryManager repositoryManager = server.context().getBean(RepositoryManager.class);
    Configuration configuration = repositoryManager.newConfiguration();
    configuration.setRepositoryName(name);
    configuration.setRecipeName(recipe);
    configuration.setOnline(true);
    // The attributes are copied into a mutable HashMap, since the helpers build them with the
    // immutable Map.of.
    configuration.setAttributes(new HashMap<>(attributes));
    repositoryManager.create(configuration);
  }

  private static Map<String, Object> storage(final String writePolicy) {
    return Map.of("blobStoreName", "default", "writePolicy", writePolicy);
  }

  /**
   * A proxy reading the remote as the admin user.
   */
  private static Map<String, Map<String, Object>> proxy(final String remoteUrl, final String version) {
    // The authentication entry sends the admin credentials, and nugetVersion selects the V2 or V3
    // protocol.
    return Map.of("storage", storage("ALLOW"), "proxy", Map.of("remoteUrl", remoteUrl),
        "httpclient", Map.of("authentication", Map.of("type", "username", "username", "admin", "password", "admin123")),
        "nugetProxy", Map.of("nugetVersion", version));
  }

  private static Map<String, Map<String, Object>> group(final String... members) {
    // The member order is kept as given, and group lookups follow that order.
    return Map.of("storage", storage("ALLOW"), "group", Map.of("memberNames", List.of(members)));
  }

  /**
   * The package holds a single nuspec entry named after the id, with the id and version written
   * into its metadata.
   */
  private static byte[] nupkg(final String id, final String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(id + ".nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
          + "<metadata><id>" + id + "</id><version>" + version + "</version><authors>me</authors><description>"
          + id + " package</description><tags>foo bar</tags></metadata></package>").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    // The bytes are taken only after try-with-resources has closed the zip, which writes the
    // archive's central directory.
    return bytes.toByteArray();
  }
}

/*
 * Builds a policy server from Properties (user, two path-regex policies, two applications, a
 * Composer ignore pattern) and a JDK HttpServer acting as a Composer remote. Together they back
 * one server with three Composer proxies and a saved IQ connection, and all tests share them. Two
 * system properties, set before the server starts and cleared after it closes, point the
 * unquarantine period and the health-check insight URL at this setup. Tests then drive
 * capabilities, tasks and REST endpoints, and check the results both through the server's beans
 * and through what the policy server recorded. Helpers build the connection JSON, send basic-auth
 * calls straight to the policy server, and poll a condition until it holds.
 */
package com.telralix.nexus.clm;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsStore;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.risk.riskondisk.MaliciousRiskOnDiskCacheHelper;
import com.telralix.nexus.risk.visualizer.MaliciousRiskService;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.firewall.event.QuarantinedComponentVersionsRequest;
import org.sonatype.nexus.repository.vulnerability.AuditRepositoryComponent;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;
import stubs.iqserver.PolicyServer;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The firewall and the repository health check in the server, with the policy server (and health data service)
 * replaced on this machine: the IQ connection, quarantine and audit of Composer proxies, ignore patterns,
 * onboarding, the validation of audit capabilities, the health check and the malicious risk count.
 */
class FirewallTest
{
  /**
   * One client shared by the send helper for every direct call to the policy server.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static PolicyServer iq;

  private static HttpServer remote;

  /**
   * Loopback address with the port picked at bind time; it serves as the proxies' remoteUrl and is
   * written into each package's dist URL.
   */
  private static String remoteUrl;

  private static TestServer server;

  /**
   * The deployment id the policy server uses to key quarantine state, audits, onboarding and
   * scans.
   */
  private static String instance;

  @BeforeAll
  static void start() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("users", "admin:secret");
    // Each policy has a name, a leading number, a category and a path regex, so paths containing
    // /evil/ fall under Security-Critical and paths containing /trojan/ under Malware; /lib/,
    // /kit/ and /tool/ match neither.
    settings.setProperty("policy.Security-Critical", "9 security .*/evil/.*");
    settings.setProperty("policy.Malware", "10 malicious .*/trojan/.*");
    // The verify reason is expected to list these two as "shop, billing".
    settings.setProperty("applications", "shop,billing");
    // The ignore-patterns task must copy this pattern into FirewallIgnorePatternsStore under
    // "composer".
    settings.setProperty("ignorePatterns.composer", ".*\\.json");
    iq = new PolicyServer(0, settings);
    // Bound to loopback with port 0, so the real port is read from getAddress right after create.
    remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
    // The root metadata's metadata-url template makes the proxy ask for /p2/acme/<name>.json for
    // each package.
    serve("/packages.json", "{\"metadata-url\":\"/p2/%package%.json\"}".getBytes(StandardCharsets.UTF_8));
    for (String name : List.of("lib", "evil", "trojan", "kit", "tool")) {
      // Each package has a single 1.0.0 version whose dist URL points back at this remote's
      // /dist/<name>.zip.
      serve("/p2/acme/" + name + ".json", ("{\"packages\":{\"acme/" + name + "\":[{\"name\":\"acme/" + name
          + "\",\"version\":\"1.0.0\",\"dist\":{\"type\":\"zip\",\"url\":\"" + remoteUrl + "/dist/" + name
          + ".zip\"}}]}}").getBytes(StandardCharsets.UTF_8));
      serve("/dist/" + name + ".zip", zip(name));
    }
    // Every context is registered before start, so no request can arrive for an unregistered path.
    remote.start();

    // Both properties must be set before TestServer.start; the 1s period is what the 1100 ms
    // sleeps in the quarantine test wait past.
    System.setProperty("nexus.firewall.unquarantineUpdatePeriod", "1s");
    System.setProperty("nexus.healthcheck.insightUrl", iq.url());
    server = TestServer.start(dataDir, false);
    instance = server.context().getBean(DeploymentAccess.class).getId();
    // All three proxies use the default blob store with the negative cache and auto-block off;
    // each test picks its own proxy.
    for (String proxy : List.of("fw-proxy", "fw-audit", "rhc-proxy")) {
      assertEquals(201, server.send(server.rest("/v1/repositories/composer/proxy").POST(body("{\"name\":\"" + proxy
          + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\",\"strictContentTypeValidation\":false},"
          + "\"proxy\":{\"remoteUrl\":\"" + remoteUrl + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},"
          + "\"negativeCache\":{\"enabled\":false,\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,"
          + "\"autoBlock\":false}}"))).statusCode());
    }
    // Saves the connection with the correct password; 204 is success with no body.
    assertEquals(204, server.send(server.rest("/v1/iq").PUT(body(connection("secret")))).statusCode());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    System.clearProperty("nexus.firewall.unquarantineUpdatePeriod");
    System.clearProperty("nexus.healthcheck.insightUrl");
    remote.stop(0);
    iq.close();
  }

  @Test
  void theIqConnectionIsSavedAndVerifiedAndAWrongPasswordIsRefused() throws Exception {
    JsonNode connection = server.json(server.rest("/v1/iq"));
    assertEquals(iq.url(), connection.get("url").asText());
    assertTrue(connection.get("enabled").asBoolean());
    assertEquals("admin", connection.get("username").asText());
    // The password is never echoed back in the connection read from the server.
    assertFalse(connection.toString().contains("secret"));
    assertTrue(server.context().getBean(ClmConnector.class).getHasFirewall());

    JsonNode verified = server.json(server.rest("/v1/iq/verify-connection").POST(body("")));
    assertTrue(verified.get("success").asBoolean(), verified.toString());
    assertTrue(verified.get("reason").asText().contains("shop, billing"), verified.toString());

    // A wrong password is only verified, not saved. The server answers 500, and the body carries
    // the policy server's 401.
    HttpResponse<String> refused =
        server.send(server.rest("/internal/ui/iq/verify-connection").POST(body(connection("wrong"))));
    assertEquals(500, refused.statusCode());
    assertTrue(refused.body().contains("401"), refused.body());

    // The connection JSON has a single "}", at its end, so replace adds properties as the last
    // field. The Java literal becomes JSON text C:\\\\data, which parses to C:\\data; that is the
    // value the server returns, trimmed.
    String withProperties = connection("secret").replace("}", ",\"properties\":\"dir=C:\\\\\\\\data\"}");
    assertEquals(204, server.send(server.rest("/v1/iq").PUT(body(withProperties))).statusCode());
    assertEquals("dir=C:\\\\data", server.json(server.rest("/v1/iq")).get("properties").asText().trim());
  }

  @Test
  void aComponentFailingAPolicyIsQuarantinedUntilReleased() throws Exception {
    // Enables auditing of fw-proxy with quarantine on.
    assertEquals(200, server.send(server.rest("/v1/capabilities").POST(body(
        "{\"type\":\"firewall.audit\",\"enabled\":true,\"properties\":{\"repository\":\"fw-proxy\","
            + "\"quarantine\":\"true\"}}"))).statusCode());
    // Waits until the policy server has quarantine on for fw-proxy, then a little longer than the
    // 1s period set in start.
    await(() -> iq.isQuarantineOn(instance, "fw-proxy"));
    TimeUnit.MILLISECONDS.sleep(1100);
    // The metadata is fetched before the zip, the way a Composer client asks.
    assertEquals(200, server.send(server.request("/repository/fw-proxy/p2/acme/evil.json")).statusCode());

    HttpResponse<String> refused = server.send(server.request("/repository/fw-proxy/acme/evil/1.0.0/evil.zip"));
    // 409 refuses the quarantined zip, and the body links to the policy server's page for this
    // instance and proxy. lib matches no policy and is served with 200.
    assertEquals(409, refused.statusCode());
    assertTrue(refused.body().contains(iq.url() + "/ui/links/repository/" + instance + "/fw-proxy"), refused.body());
    assertEquals(200, server.send(server.request("/repository/fw-proxy/acme/lib/1.0.0/lib.zip")).statusCode());

    AuditRepositoryComponent evil = new AuditRepositoryComponent("fw-proxy", "composer", "acme/evil");
    QuarantinedComponentVersionsRequest versions = new QuarantinedComponentVersionsRequest("fw-proxy", List.of(evil));
    // The request is posted as an event and its result is awaited for up to 10 s. The result maps
    // the evil component to its one quarantined path.
    server.context().getBean(EventManager.class).post(versions);
    assertEquals(Map.of(evil, List.of("acme/evil/1.0.0/evil.zip")),
        versions.getQuarantinedResult().get(10, TimeUnit.SECONDS).getVersions());

    // Releases the path on the policy server. After another wait past the 1s period, the same zip
    // is served with 200.
    assertEquals(204, send(HttpRequest.newBuilder(URI.create(iq.url()
        + "/admin/release?repository=fw-proxy&pathname=acme/evil/1.0.0/evil.zip")).POST(body(""))).statusCode());
    TimeUnit.MILLISECONDS.sleep(1100);
    assertEquals(200, server.send(server.request("/repository/fw-proxy/acme/evil/1.0.0/evil.zip")).statusCode());
  }

  @Test
  void theAuditOfAProxyEndsAndItsComponentsReachThePolicyServer() throws Exception {
    // The components are fetched before auditing is enabled, so the audit has to cover content
    // already in the proxy.
    for (String name : List.of("kit", "tool", "lib")) {
      server.send(server.request("/repository/fw-audit/p2/acme/" + name + ".json"));
      assertEquals(200, server.send(server.request("/repository/fw-audit/acme/" + name + "/1.0.0/" + name + ".zip"))
          .statusCode());
    }
    assertEquals(200, server.send(server.rest("/v1/capabilities").POST(body(
        "{\"type\":\"firewall.audit\",\"enabled\":true,\"properties\":{\"repository\":\"fw-audit\","
            + "\"quarantine\":\"false\"}}"))).statusCode());

    TaskScheduler scheduler = server.context().getBean(TaskScheduler.class);
    // Each await allows about 30 s: first all three paths must reach the policy server, then no
    // firewall.audit task for fw-audit may remain scheduled.
    await(() -> iq.audited(instance, "fw-audit").containsAll(
        List.of("acme/kit/1.0.0/kit.zip", "acme/tool/1.0.0/tool.zip", "acme/lib/1.0.0/lib.zip")));
    await(() -> scheduler.listsTasks().stream().noneMatch(task -> "firewall.audit".equals(task.getTypeId())
        && "fw-audit".equals(task.getConfiguration().getString("repositoryName"))));
  }

  @Test
  void anAuditCapabilityWithoutARepositoryAnUnknownOneOrADuplicateIsRefused() throws Exception {
    // Expected 400 without a repository and 400 for the unknown "none". The first capability for
    // rhc-proxy gets 200, and a second one for the same repository gets 400 even with a different
    // quarantine value.
    assertEquals(400, createAuditCapability("{\"quarantine\":\"true\"}"));
    assertEquals(400, createAuditCapability("{\"repository\":\"none\",\"quarantine\":\"true\"}"));
    assertEquals(200, createAuditCapability("{\"repository\":\"rhc-proxy\",\"quarantine\":\"false\"}"));
    assertEquals(400, createAuditCapability("{\"repository\":\"rhc-proxy\",\"quarantine\":\"true\"}"));
  }

  @Test
  void theIgnorePatternsTaskKeepsThePatternsOfThePolicyServer() throws Exception {
    assertEquals(TaskState.OK, server.runTask("firewall.ignore-patterns"));
    assertEquals(Map.of("composer", List.of(".*\\.json")),
        server.context().getBean(FirewallIgnorePatternsStore.class).load());
  }

  @Test
  void theProxiesAreOnboardedEachTimeTheConnectionIsSaved() throws Exception {
    // Ten rounds each delete fw-proxy's onboarding record on the policy server and save the
    // connection again. After every save the record must be back with type "proxy", and the
    // message "save i" names the failing round.
    for (int i = 0; i < 10; i++) {
      assertEquals(204, send(HttpRequest.newBuilder(URI.create(iq.url() + "/rest/integration/repositories/"
          + instance + "/fw-proxy")).DELETE()).statusCode());
      assertEquals(204, server.send(server.rest("/v1/iq").PUT(body(connection("#~PASSWORD~PLACEHOLDER~#"))))
          .statusCode());
      assertEquals("proxy", iq.onboarded(instance).get("fw-proxy").get("type").asText(), "save " + i);
    }
  }

  @Test
  void theHealthCheckOfAProxyIsSummarizedByTheHealthDataService() throws Exception {
    // The proxy fetches three packages: evil and trojan match a policy, lib matches none.
    for (String name : List.of("lib", "evil", "trojan")) {
      server.send(server.request("/repository/rhc-proxy/p2/acme/" + name + ".json"));
      server.send(server.request("/repository/rhc-proxy/acme/" + name + "/1.0.0/" + name + ".zip"));
    }
    // The health check answers 409 until the EULA is accepted and 204 afterwards; an unknown
    // repository answers 404.
    assertEquals(409, server.send(server.rest("/v1/repositories/rhc-proxy/health-check").POST(body(""))).statusCode());
    assertEquals(204, server.send(server.rest("/internal/ui/healthcheck/eula").PUT(body(""))).statusCode());
    assertEquals(204, server.send(server.rest("/v1/repositories/rhc-proxy/health-check").POST(body(""))).statusCode());
    assertEquals(404, server.send(server.rest("/v1/repositories/none/health-check").POST(body(""))).statusCode());

    String summaryPath = "/service/rest/healthcheck/healthCheckSummary/rhc-proxy/summary.html";
    // The summary page is polled until it answers 200 and only then read.
    await(() -> server.send(server.request(summaryPath)).statusCode() == 200);
    String summary = server.send(server.request(summaryPath)).body();
    // Two with security issues are evil and trojan; the leading component total is not checked.
    assertTrue(summary.contains(" components scanned, 2 with security issues, 0 with license issues"), summary);
    assertTrue(summary.contains("acme/evil/1.0.0/evil.zip: Security-Critical"), summary);
    // Only trojan matches the Malware policy, so the malicious count is 1.
    assertEquals(1, server.context().getBean(MaliciousRiskService.class).getMaliciousRiskOnDiskCount().totalCount);
  }

  @Test
  void aMaliciousCountThatCouldNotBeReadIsReadAgainOnceTheHealthDataServiceAnswers() throws Exception {
    // A gzipped XML scan listing one trojan item is put on the policy server for this instance and
    // deleted in finally, so it does not outlive this test.
    String scan = iq.url() + "/rest/rhc/scan/" + instance + "/risk-count";
    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
      gzip.write("<scan><repository format=\"npm\"/><item path=\"acme/trojan/1.0.0/trojan.tgz\" sha1=\"0\"/></scan>"
          .getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, send(HttpRequest.newBuilder(URI.create(scan))
        .PUT(BodyPublishers.ofByteArray(gzipped.toByteArray()))).statusCode());
    try {
      HdsService hds = server.context().getBean(HdsService.class);
      // The proxy wraps the real HdsService: getAndSet(false) makes only the first
      // getMaliciousContent call throw ConnectException, and every other call is forwarded to hds
      // by reflection.
      AtomicBoolean unreachable = new AtomicBoolean(true);
      MaliciousRiskOnDiskCacheHelper cache = new MaliciousRiskOnDiskCacheHelper((HdsService) Proxy.newProxyInstance(
          HdsService.class.getClassLoader(), new Class<?>[]{HdsService.class}, (proxy, method, args) -> {
            if ("getMaliciousContent".equals(method.getName()) && unreachable.getAndSet(false)) {
              throw new ConnectException("Connection refused");
            }
            return method.invoke(hds, args);
          }), 60);

      // Baseline count read through a helper on the real service.
      long onDisk = new MaliciousRiskOnDiskCacheHelper(hds, 60).getRiskOnDiskCount().totalCount;

      // The first read through the failing proxy gives 0. Reading again must give the baseline, so
      // a failed read is not kept as the result.
      assertEquals(0, cache.getRiskOnDiskCount().totalCount);
      assertTrue(onDisk > 0);
      assertEquals(onDisk, cache.getRiskOnDiskCount().totalCount);
    }
    finally {
      send(HttpRequest.newBuilder(URI.create(scan)).DELETE());
    }
  }

  private static int createAuditCapability(final String properties) throws Exception {
    return server.send(server.rest("/v1/capabilities").POST(body(
        "{\"type\":\"firewall.audit\",\"enabled\":true,\"properties\":" + properties + "}"))).statusCode();
  }

  private static String connection(final String password) {
    return "{\"enabled\":true,\"url\":\"" + iq.url() + "\",\"authenticationType\":\"USER\",\"username\":\"admin\","
        + "\"password\":\"" + password + "\",\"timeoutSeconds\":30}";
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8))).build(),
        BodyHandlers.ofString());
  }

  /**
   * Polls up to 300 times at 100 ms (about 30 s), then checks once more, so a timeout ends in an
   * assertion failure.
   */
  private static void await(final Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300 && !condition.call(); i++) {
      TimeUnit.MILLISECONDS.sleep(100);
    }
    assertTrue(condition.call());
  }

  /**
   * Each path answers 200 with a fixed body whose exact length is sent first; closing the exchange
   * ends the response.
   */
  private static void serve(final String path, final byte[] body) {
    remote.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  /**
   * A zip with one entry, <name>/composer.json; closing the ZipOutputStream also finishes the
   * entry left open.
   */
  private static byte[] zip(final String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name + "/composer.json"));
      zip.write(("{\"name\":\"acme/" + name + "\"}").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

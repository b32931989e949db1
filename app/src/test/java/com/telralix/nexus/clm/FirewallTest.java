package com.telralix.nexus.clm;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsStore;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.risk.visualizer.MaliciousRiskService;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.firewall.event.QuarantinedComponentVersions;
import org.sonatype.nexus.repository.firewall.event.QuarantinedComponentVersionsRequest;
import org.sonatype.nexus.repository.vulnerability.AuditRepositoryComponent;
import org.sonatype.nexus.scheduling.TaskState;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The firewall and the repository health check in the server, talking to an IQ Server (and health data service)
 * replaced on this machine: the IQ connection, audit and quarantine of a Composer proxy, ignore patterns,
 * quarantined versions, the health check's EULA and REST switch, and the malicious risk count.
 */
class FirewallTest
{
  @TempDir
  static Path dataDir;

  private static IqServerReplacement iq;

  private static HttpServer remote;

  private static TestServer server;

  private static String repositoryPath;

  @BeforeAll
  static void start() throws Exception {
    iq = new IqServerReplacement()
        .answer("GET /rest/product/version", "{\"version\":\"1.190.0\"}")
        .answer("GET /rest/product/features", "[\"Firewall\"]")
        .answer("GET /rest/firewall/ignorePatterns", "{\"regexpsByRepositoryFormat\":{\"composer\":[\".*\\\\.json\"]}}");
    remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
    serve("/packages.json", "{\"metadata-url\":\"/p2/%package%.json\"}".getBytes(StandardCharsets.UTF_8));
    serve("/p2/acme/lib.json", ("{\"packages\":{\"acme/lib\":[{\"name\":\"acme/lib\",\"version\":\"1.0.0\","
        + "\"dist\":{\"type\":\"zip\",\"url\":\"" + remoteUrl + "/dist/acme-lib-1.0.0.zip\"}}]}}")
        .getBytes(StandardCharsets.UTF_8));
    serve("/dist/acme-lib-1.0.0.zip", zip());
    remote.start();

    server = TestServer.start(dataDir, false);
    assertEquals(201, server.send(server.rest("/v1/repositories/composer/proxy").POST(body("{\"name\":\"fw-proxy\","
        + "\"online\":true,\"storage\":{\"blobStoreName\":\"default\",\"strictContentTypeValidation\":false},"
        + "\"proxy\":{\"remoteUrl\":\"" + remoteUrl + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},"
        + "\"negativeCache\":{\"enabled\":false,\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,"
        + "\"autoBlock\":false}}"))).statusCode());
    repositoryPath = "/rest/repositories/nexus/" + server.context().getBean(DeploymentAccess.class).getId()
        + "/fw-proxy";
    server.context().getBean(ClmConnector.class).configure(new ClmConfiguration().withUrl(iq.url())
        .withAuthenticationType(ClmAuthenticationType.USER).withUsername("admin").withPassword("secret"), true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    remote.stop(0);
    iq.close();
  }

  @Test
  void theIqConnectionIsActiveAndTellsTheFirewallFeature() {
    ClmConnector connector = server.context().getBean(ClmConnector.class);
    assertTrue(connector.isActive());
    assertEquals("secret", connector.getConfiguration().getPassword());
    assertTrue(connector.getHasFirewall());
  }

  @Test
  void aNewComponentQuarantinedByIqServerIsRefused() throws Exception {
    iq.answer("POST " + repositoryPath + "/components/quarantine", "{\"componentEvalResults\":[{\"requestIndex\":0,"
        + "\"quarantine\":true,\"policyAlerts\":[{\"trigger\":{\"policyName\":\"Security\",\"threatLevel\":9},"
        + "\"actions\":[{\"actionTypeId\":\"fail\"}]}]}]}")
        .answer("GET " + repositoryPath + "/components/report", "{\"reportUrl\":\"/ui/links/report/7\"}")
        .answer("PUT " + repositoryPath + "/enabled/true", "{}")
        .answer("PUT " + repositoryPath + "/quarantine/true", "{}");
    assertEquals(200, server.send(server.request("/repository/fw-proxy/p2/acme/lib.json")).statusCode());

    server.context().getBean(CapabilityRegistry.class).add(FirewallAuditCapabilityDescriptor.TYPE, true, null,
        Map.of("repository", "fw-proxy", "quarantine", "true"));
    for (int i = 0; i < 100 && !iq.got("PUT " + repositoryPath + "/quarantine/true"); i++) {
      TimeUnit.MILLISECONDS.sleep(50);
    }
    assertTrue(iq.got("PUT " + repositoryPath + "/enabled/true"));
    assertTrue(iq.got("PUT " + repositoryPath + "/quarantine/true"));
    TimeUnit.MILLISECONDS.sleep(1100);

    var refused = server.send(server.request("/repository/fw-proxy/acme/lib/1.0.0/acme-lib-1.0.0.zip"));
    assertEquals(409, refused.statusCode());
    assertTrue(refused.body().contains(iq.url() + "/ui/links/report/7"), refused.body());
    assertTrue(iq.got("POST " + repositoryPath + "/components/quarantine"));
  }

  @Test
  void theIgnorePatternsTaskKeepsThePatternsOfIqServer() throws Exception {
    assertEquals(TaskState.OK, server.runTask("firewall.ignore-patterns"));
    assertEquals(Map.of("composer", List.of(".*\\.json")),
        server.context().getBean(FirewallIgnorePatternsStore.class).load());
  }

  @Test
  void quarantinedVersionsOfComponentsAreAskedOfIqServer() throws Exception {
    iq.answer("POST /api/v2/repositories/" + server.context().getBean(DeploymentAccess.class).getId()
            + "/fw-proxy/components/quarantined/pathnames",
        "{\"pathVersions\":[{\"requestIndex\":0,\"repositoryComponentPaths\":[{\"pathname\":\"acme/lib/1.0.0\","
            + "\"quarantine\":true},{\"pathname\":\"acme/lib/0.9.0\",\"quarantine\":false}]}]}");
    AuditRepositoryComponent component = new AuditRepositoryComponent("fw-proxy", "composer", "acme/lib");
    QuarantinedComponentVersionsRequest request = new QuarantinedComponentVersionsRequest("fw-proxy",
        List.of(component));
    server.context().getBean(EventManager.class).post(request);

    QuarantinedComponentVersions versions = request.getQuarantinedResult().get(10, TimeUnit.SECONDS);
    assertEquals(Map.of(component, List.of("acme/lib/1.0.0")), versions.getVersions());
  }

  @Test
  void theHealthCheckOfAProxyIsEnabledOnceTheEulaIsAccepted() throws Exception {
    assertEquals(409, server.send(server.rest("/v1/repositories/fw-proxy/health-check").POST(body(""))).statusCode());
    assertEquals(204, server.send(server.rest("/internal/ui/healthcheck/eula").PUT(body(""))).statusCode());
    assertEquals(204, server.send(server.rest("/v1/repositories/fw-proxy/health-check").POST(body(""))).statusCode());
    assertTrue(server.context().getBean(RepositoryHealthCheckConfigurationService.class).isEnabled("fw-proxy"));
    assertEquals(404, server.send(server.rest("/v1/repositories/none/health-check").POST(body(""))).statusCode());
  }

  @Test
  void theMaliciousRiskOnDiskIsCountedByTheHealthDataService() {
    iq.answer("GET /rest/rhc/extras/maliciousContent/" + server.context().getBean(DeploymentAccess.class).getId(),
        "{\"npm\":3,\"pypi\":2}");
    server.context().getBean(RepositoryHealthCheckConfigurationService.class).setInsightUrl(iq.url());

    assertEquals(5, server.context().getBean(MaliciousRiskService.class).getMaliciousRiskOnDiskCount().totalCount);
  }

  private static void serve(final String path, final byte[] body) {
    remote.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("lib/composer.json"));
      zip.write("{\"name\":\"acme/lib\"}".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

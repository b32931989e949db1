package com.telralix.nexus.migration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.config.ConfigurationIngesterManager;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.ssl.CertificateUtil;
import org.sonatype.nexus.ssl.TrustStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration assistant of the started server connects to a migration agent on loopback and runs a plan through
 * its phases.
 */
class MigrationAssistantTest
{
  private static final String TOKEN = "agent-token";

  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static HttpServer agent;

  private static volatile String protocol = "migration/6";

  private static String certificatePem;

  @BeforeAll
  static void start() throws Exception {
    agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    agent.createContext("/service/siesta/migrationagent/status", exchange -> {
      boolean allowed = TOKEN.equals(exchange.getRequestHeaders().getFirst("X-NX-Migration-Access-Token"));
      byte[] body = ("{\"product\":\"nexus/OSS/2\",\"productEdition\":\"OSS\",\"protocol\":\"" + protocol
          + "\",\"enabled\":true}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
      if (allowed) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    agent.createContext("/service/siesta/migrationagent/configuration/security.trust", exchange -> {
      byte[] body = TestServer.MAPPER.writeValueAsBytes(List.of(certificatePem));
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    agent.start();
    certificatePem = selfSignedCertificate();
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    agent.stop(0);
  }

  private static URI agentUrl() {
    return URI.create("http://localhost:" + agent.getAddress().getPort() + "/");
  }

  @Test
  void connectsAndRunsThePlanThroughItsPhases() throws Exception {
    MigrationAssistant assistant = server.context().getBean(MigrationService.class).getAssistant();
    assistant.connect(agentUrl(), TOKEN, 50, false);
    assertEquals("CONNECTED", assistant.getState());
    assertEquals(agentUrl() + "service/siesta/migrationagent", assistant.getAgentUrl().toString());

    assistant.configure(new Plan());
    assertEquals("CONFIGURED", assistant.getState());
    assistant.prepare();
    awaitPhase(assistant.getPlan(), "PREPARE");
    assistant.sync();
    awaitPhase(assistant.getPlan(), "SYNC");
    assistant.finish();
    awaitPhase(assistant.getPlan(), "FINISH");
    assertEquals(1.0f, assistant.getPlan().getComplete("FINISH"));
    JsonNode progress = server.json(server.request("/service/extdirect").header("Content-Type", "application/json")
        .POST(TestServer.body("{\"action\":\"migration_Progress\",\"method\":\"read\",\"data\":[\"FINISH\"],\"tid\":1}")));
    assertEquals(1.0, progress.at("/result/complete").asDouble(), progress.toString());
    assistant.done();
    assertEquals("INITIAL", assistant.getState());
    assertFalse(assistant.isConnected());
  }

  @Test
  void refusesAnAgentOfAnotherProtocolAndDisallowsPhasesBeforeConfiguring() {
    MigrationAssistant assistant = server.context().getBean(MigrationService.class).getAssistant();
    protocol = "migration/5";
    try {
      IllegalStateException e =
          assertThrows(IllegalStateException.class, () -> assistant.connect(agentUrl(), TOKEN, 50, false));
      assertTrue(e.getMessage().startsWith("Cannot upgrade nexus/OSS/2"), e.getMessage());
      assertEquals("INITIAL", assistant.getState());
      assertThrows(IllegalStateException.class, assistant::prepare);
      assertThrows(IllegalStateException.class, () -> assistant.connect(agentUrl(), "wrong", 50, false));
    }
    finally {
      protocol = "migration/6";
    }
  }

  @Test
  void trustedCertificatesOfTheOldServerAreImported() throws Exception {
    MigrationAssistant assistant = server.context().getBean(MigrationService.class).getAssistant();
    assistant.connect(agentUrl(), TOKEN, 50, false);
    try {
      Certificate certificate = CertificateUtil.decodePEMFormattedCertificate(certificatePem);
      TrustStore trustStore = server.context().getBean(TrustStore.class);
      assertFalse(trustStore.getTrustedCertificates().contains(certificate));

      ConfigurationIngesterManager ingesters = server.context().getBean(ConfigurationIngesterManager.class);
      ingesters.get("security.trust").ingest();
      assertTrue(trustStore.getTrustedCertificates().contains(certificate));
      // a certificate already trusted is not imported again
      int count = trustStore.getTrustedCertificates().size();
      ingesters.get("security.trust").ingest();
      assertEquals(count, trustStore.getTrustedCertificates().size());
    }
    finally {
      assistant.cancel();
    }
  }

  private static String selfSignedCertificate() throws Exception {
    List<String> common = List.of("-keystore", dataDir.resolve("agent-cert.p12").toString(), "-storepass", "changeit",
        "-alias", "agent");
    keytool(List.of("-genkeypair", "-keyalg", "RSA", "-dname", "CN=old-server", "-validity", "2"), common);
    return keytool(List.of("-exportcert", "-rfc"), common);
  }

  private static String keytool(final List<String> args, final List<String> common) throws Exception {
    List<String> line = new ArrayList<>(List.of("keytool"));
    line.addAll(args);
    line.addAll(common);
    Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  private static void awaitPhase(final Plan plan, final String phase) throws InterruptedException {
    Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
    while (!plan.getSteps(phase).stream().allMatch(step -> Step.COMPLETED.equals(step.getState()))) {
      assertTrue(Instant.now().isBefore(deadline), "phase " + phase + " did not complete: " + plan.getSteps(phase));
      Thread.sleep(50);
    }
  }
}

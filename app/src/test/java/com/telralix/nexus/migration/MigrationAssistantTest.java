package com.telralix.nexus.migration;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.ldap.persist.LdapConfigurationManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.security.anonymous.AnonymousManager;
import org.sonatype.nexus.ssl.CertificateUtil;
import org.sonatype.nexus.ssl.TrustStore;
import stubs.agent.MigrationAgentStandIn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The migration wizard of the started server connects to the migration agent's stand-in and migrates configuration
 * and a NuGet hosted repository from it.
 */
class MigrationAssistantTest
{
  private static final String TOKEN = "agent-token";

  @TempDir
  static Path dataDir;

  @TempDir
  static Path agentDir;

  private static TestServer server;

  private static MigrationAgentStandIn agent;


  @BeforeAll
  static void start() throws Exception {
    Files.writeString(agentDir.resolve("agent.properties"),
        "accessToken=" + TOKEN + "\nproduct=nexus/OSS/2.15.1\nproductEdition=OSS\n");
    Path configuration = Files.createDirectories(agentDir.resolve("configuration"));
    Files.writeString(configuration.resolve("system.email.json"), "{\"hostname\":\"mail.example.org\",\"port\":587,"
        + "\"username\":\"mailer\",\"password\":\"secret\",\"fromAddress\":\"repo@example.org\",\"tlsEnabled\":true,"
        + "\"sslEnabled\":true,\"checkServerIdentity\":true}");
    Files.writeString(configuration.resolve("security.anonymous.json"),
        "{\"enabled\":false,\"user\":\"anonymous\",\"realmSymbol\":\"nexus-authenticating\"}");
    Files.writeString(configuration.resolve("security.trust.json"),
        TestServer.MAPPER.writeValueAsString(List.of(selfSignedCertificate())));
    Files.writeString(configuration.resolve("ldap.json"), "{\"connectionInfo\":{\"searchBase\":\"dc=example,dc=org\","
        + "\"authScheme\":\"simple\",\"systemUsername\":\"cn=reader,dc=example,dc=org\",\"systemPassword\":\"secret\","
        + "\"protocol\":\"ldap\",\"host\":\"ldap.example.org\",\"port\":389},"
        + "\"userAndGroupConfig\":{\"userIdAttribute\":\"uid\",\"userObjectClass\":\"inetOrgPerson\"}}");
    Files.writeString(configuration.resolve("capability.healthcheck.json"),
        "{\"enabled\":true,\"configuredForAll\":false}");
    Files.writeString(configuration.resolve("capability.iq.json"),
        "{\"url\":\"http://127.0.0.1:1\",\"authenticationType\":\"USER\",\"username\":\"iq\",\"enabled\":false}");
    repository("nuget-releases", "{\"format\":\"nuget\",\"type\":\"hosted\",\"attributes\":{\"writePolicy\":"
        + "\"allow-write-once\"}}");
    repository("maven-releases", "{\"format\":\"maven2\",\"type\":\"hosted\"}");
    nupkg("Example.Core", "1.0.0");
    nupkg("Example.Tools", "2.1.0");
    repository("gems-hosted", "{\"format\":\"rubygems\",\"type\":\"hosted\"}");
    gem("rake", "13.0.6");
    agent = MigrationAgentStandIn.start(agentDir, 0);
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    agent.stop();
  }

  @AfterEach
  void reset() throws Exception {
    String state = wizard("status").get("state").asText();
    if (state.startsWith("PHASE_")) {
      server.context().getBean(MigrationService.class).getAssistant().abort();
    }
    else if (!"INITIAL".equals(state)) {
      wizard("cancel");
    }
  }

  @Test
  void connectsWithTheAgentsTokenOnly() throws Exception {
    JsonNode refused = call("migration_Assistant", "connect", connect("wrong"));
    assertEquals("exception", refused.get("type").asText());
    assertTrue(refused.get("message").asText().endsWith("answered 403: Invalid access token"), refused.toString());
    assertEquals("INITIAL", wizard("status").get("state").asText());
    // an agent of another edition is refused
    Path properties = agentDir.resolve("agent.properties");
    String agentProperties = Files.readString(properties);
    Files.writeString(properties, agentProperties.replace("productEdition=OSS", "productEdition=PRO"));
    try {
      assertTrue(call("migration_Assistant", "connect", connect(TOKEN)).get("message").asText()
          .startsWith("Incompatible editions: nexus/OSS/2.15.1 to nexus/"));
    }
    finally {
      Files.writeString(properties, agentProperties);
    }

    JsonNode status = wizard("connect", connect(TOKEN));
    assertEquals("CONNECTED", status.get("state").asText());
    assertTrue(status.get("agentStatus").asText().contains("product='nexus/OSS/2.15.1'"), status.toString());
    // the repositories of the old server, with whether they can be migrated here
    Map<String, String> repositories = new HashMap<>();
    call("migration_Repository", "read", null).get("result")
        .forEach(repository -> repositories.put(repository.get("id").asText(), repository.get("status").asText()));
    assertEquals("Unsupported repository.", repositories.get("maven-releases"));
    boolean migrated = server.context().getBean(RepositoryManager.class).exists("nuget-releases");
    assertEquals(migrated ? "Repository already exists." : "Ready", repositories.get("nuget-releases"));
  }

  @Test
  void configurationOfTheOldServerAppearsAfterPrepare() throws Exception {
    wizard("connect", connect(TOKEN));
    assertEquals(6, wizard("configure", "{\"configuration\":[\"system.email\",\"security.anonymous\","
        + "\"security.trust\",\"ldap\",\"capability.healthcheck\",\"capability.iq\"],\"repositories\":[]}").size());
    wizard("prepare");
    await(() -> progress("PREPARE").get("complete").asDouble() == 1.0);

    assertEquals("mail.example.org", server.context().getBean(EmailManager.class).getConfiguration().getHost());
    assertTrue(server.context().getBean(EmailManager.class).getConfiguration().isSslCheckServerIdentityEnabled());
    assertFalse(server.context().getBean(AnonymousManager.class).isEnabled());
    assertTrue(server.context().getBean(TrustStore.class).getTrustedCertificates().contains(
        CertificateUtil.decodePEMFormattedCertificate(selfSignedCertificate())));
    assertEquals("ldap.example.org", server.context().getBean(LdapConfigurationManager.class)
        .listLdapServerConfigurations().get(0).getName());
    assertEquals("cn=reader,dc=example,dc=org", server.context().getBean(LdapConfigurationManager.class)
        .listLdapServerConfigurations().get(0).getConnection().getSystemUsername());
    CapabilityRegistry capabilities = server.context().getBean(CapabilityRegistry.class);
    for (String type : List.of("healthcheck", "clm")) {
      assertEquals(1, capabilities.get(new CapabilityReferenceFilter().withType(CapabilityType.capabilityType(type))
          .includeNotExposed()).size(), type);
    }
  }

  @Test
  void hostedRepositoriesAreMigratedAndFollowTheChangelog() throws Exception {
    wizard("connect", connect(TOKEN));
    wizard("configure", "{\"configuration\":[],\"repositories\":[{\"repository\":\"nuget-releases\"},"
        + "{\"repository\":\"gems-hosted\"}]}");
    wizard("prepare");
    await(() -> progress("PREPARE").get("complete").asDouble() == 1.0);
    wizard("sync");
    await(() -> "Synchronized 3 changes, 0 failed".equals(syncStep().get("status").asText()));
    assertEquals("RUNNING", syncStep().get("state").asText());

    // a package pushed to the old server while the migration runs comes along, one deleted there goes
    nupkg("Example.Later", "0.1.0");
    Files.delete(nupkgPath("Example.Tools", "2.1.0"));
    await(() -> "Synchronized 5 changes, 0 failed".equals(syncStep().get("status").asText()));
    wizard("finish");
    await(() -> progress("FINISH").get("complete").asDouble() == 1.0);
    assertEquals("INITIAL", wizard("done").get("state").asText());

    for (String[] coordinates : List.of(new String[]{"Example.Core", "1.0.0"}, new String[]{"Example.Later", "0.1.0"})) {
      byte[] served = HttpClient.newHttpClient().send(server.request("/repository/nuget-releases/" + coordinates[0]
          + "/" + coordinates[1]).build(), BodyHandlers.ofByteArray()).body();
      assertArrayEquals(Files.readAllBytes(nupkgPath(coordinates[0], coordinates[1])), served);
    }
    assertEquals(404, server.send(server.request("/repository/nuget-releases/Example.Tools/2.1.0")).statusCode());
    assertArrayEquals(Files.readAllBytes(agentDir.resolve("repositories/gems-hosted/storage/gems/rake-13.0.6.gem")),
        HttpClient.newHttpClient().send(server.request("/repository/gems-hosted/gems/rake-13.0.6.gem").build(),
            BodyHandlers.ofByteArray()).body());
    assertEquals("ALLOW_ONCE", server.context().getBean(RepositoryManager.class)
        .get("nuget-releases").getConfiguration().attributes("storage").get("writePolicy").toString());
  }

  @Test
  void unknownConfigurationAndUnsupportedRepositoriesAreRefused() throws Exception {
    assertEquals("Invalid state: INITIAL; allowed: [CONFIGURED]",
        call("migration_Assistant", "prepare", null).get("message").asText());
    wizard("connect", connect(TOKEN));
    assertEquals("Unknown configuration type: system.emial", call("migration_Assistant", "configure",
        "{\"configuration\":[\"system.emial\"],\"repositories\":[]}").get("message").asText());
    assertEquals("Unsupported repository: maven-releases", call("migration_Assistant", "configure",
        "{\"configuration\":[],\"repositories\":[{\"repository\":\"maven-releases\"}]}").get("message").asText());
  }

  private static String connect(final String token) {
    return "{\"url\":\"" + agent.url() + "\",\"accessToken\":\"" + token + "\"}";
  }

  /**
   * The answer of the ExtDirect call of the action's method with the argument (none when null).
   */
  private static JsonNode call(final String action, final String method, final String argument) throws Exception {
    return server.json(server.request("/service/extdirect").header("Content-Type", "application/json")
        .POST(TestServer.body("{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":"
            + (argument == null ? "null" : "[" + argument + "]") + ",\"tid\":1}")));
  }

  private static JsonNode wizard(final String method, final String... argument) throws Exception {
    JsonNode answer = call("migration_Assistant", method, argument.length > 0 ? argument[0] : null);
    assertEquals("rpc", answer.get("type").asText(), answer.toString());
    return answer.get("result");
  }

  private static JsonNode progress(final String phase) throws Exception {
    JsonNode answer = call("migration_Progress", "read", "\"" + phase + "\"");
    assertEquals("rpc", answer.get("type").asText(), answer.toString());
    return answer.get("result");
  }

  private static JsonNode syncStep() throws Exception {
    for (JsonNode step : progress("SYNC").get("steps")) {
      if (step.get("name").asText().startsWith("Synchronize")) {
        return step;
      }
    }
    throw new AssertionError("no synchronize step");
  }

  private static void repository(final String id, final String json) throws Exception {
    Path dir = Files.createDirectories(agentDir.resolve("repositories").resolve(id).resolve("storage"));
    Files.writeString(dir.resolveSibling("repository.json"), json);
  }

  private static Path nupkgPath(final String id, final String version) {
    return agentDir.resolve("repositories/nuget-releases/storage").resolve(id).resolve(version)
        .resolve(id + "." + version + ".nupkg");
  }

  private static void nupkg(final String id, final String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(id + ".nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package><metadata><id>" + id + "</id><version>" + version
          + "</version><authors>Example</authors><description>" + id + "</description></metadata></package>")
          .getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("lib/" + id + ".dll"));
      zip.write(id.getBytes(StandardCharsets.UTF_8));
    }
    Path path = nupkgPath(id, version);
    Files.createDirectories(path.getParent());
    Files.write(path, bytes.toByteArray());
  }

  /**
   * A gem: a tar archive holding the gem's metadata.gz.
   */
  private static void gem(final String name, final String version) throws Exception {
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(metadata)) {
      gzip.write(("--- !ruby/object:Gem::Specification\nname: " + name + "\nversion: !ruby/object:Gem::Version\n"
          + "  version: " + version + "\nplatform: ruby\n").getBytes(StandardCharsets.UTF_8));
    }
    byte[] header = new byte[512];
    byte[] data = metadata.toByteArray();
    System.arraycopy("metadata.gz".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 11);
    byte[] size = String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(size, 0, header, 124, size.length);
    ByteArrayOutputStream tar = new ByteArrayOutputStream();
    tar.write(header);
    tar.write(data);
    tar.write(new byte[(512 - data.length % 512) % 512 + 1024]);
    Path gems = Files.createDirectories(agentDir.resolve("repositories/gems-hosted/storage/gems"));
    Files.write(gems.resolve(name + "-" + version + ".gem"), tar.toByteArray());
  }

  private static String certificate;

  private static synchronized String selfSignedCertificate() throws Exception {
    if (certificate == null) {
      List<String> common = List.of("-keystore", dataDir.resolve("agent-cert.p12").toString(), "-storepass",
          "changeit", "-alias", "agent");
      keytool(List.of("-genkeypair", "-keyalg", "RSA", "-dname", "CN=old-server", "-validity", "2"), common);
      certificate = keytool(List.of("-exportcert", "-rfc"), common);
    }
    return certificate;
  }

  private static String keytool(final List<String> args, final List<String> common) throws Exception {
    List<String> line = new java.util.ArrayList<>(List.of("keytool"));
    line.addAll(args);
    line.addAll(common);
    Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  private static void await(final Callable<Boolean> condition) throws Exception {
    Instant deadline = Instant.now().plus(Duration.ofSeconds(30));
    while (!condition.call()) {
      assertTrue(Instant.now().isBefore(deadline), "condition not met in time");
      Thread.sleep(100);
    }
  }
}

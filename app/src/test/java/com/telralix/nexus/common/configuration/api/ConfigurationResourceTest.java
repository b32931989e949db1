/*
 * Starts the server with NexusServer.start, with port and data directory taken from system
 * properties. Every call goes through request, which adds the admin's basic auth, and send, which
 * adds the protocol version header unless given null. Tests export the configuration with GET,
 * apply sections with PUT, and read the appliedConfigurations, failedConfigurations and
 * notAppliedConfigurations lists. The cipher endpoint is used to check how an email password is
 * exported, redacted or dropped. One server is shared by all tests, so roles, repositories and the
 * cipher set by one test remain for later ones; the email tests each store their password again
 * first.
 */
package com.telralix.nexus.common.configuration.api;

import java.math.BigInteger;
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.internal.email.EmailConfigurationData;
import stubs.s3.S3StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives {@link ConfigurationResource} over HTTP in the server started as the product starts (community
 * edition), as the admin user.
 */
class ConfigurationResourceTest
{
  /**
   * The header name comes from the resource itself, so the test follows any change to it.
   */
  private static final String VERSION_HEADER = ConfigurationResource.NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static NexusServer server;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    server = NexusServer.start();
    // Port 0 lets the server choose a port, which is read back to build the configuration endpoint
    // URL.
    base = "http://127.0.0.1:" + server.getPort() + "/service/rest/v1/configuration";
  }

  @AfterAll
  static void stop() {
    server.close();
    // Cleared so later test classes in the same JVM do not inherit them.
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void exportsTheInstanceConfiguration() throws Exception {
    HttpResponse<String> response = send(request("").GET(), "1");

    assertEquals(200, response.statusCode());
    // The server answers with the same protocol version header it was sent.
    assertEquals("1", response.headers().firstValue(VERSION_HEADER).orElse(null));
    JsonNode roles = section(MAPPER.readTree(response.body()), "role_list").get("roleConfigurationXOs");
    assertTrue(roles.findValuesAsText("id").contains("nx-admin"));
  }

  @Test
  void appliesRolesReferencingEachOther() throws Exception {
    // deployer comes first in the request but references reader. The applied messages list reader
    // first, so roles are applied in dependency order, not input order.
    JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"role_list\",\"roleConfigurationXOs\":["
        + "{\"id\":\"deployer\",\"name\":\"deployer\",\"privileges\":[],\"roles\":[\"reader\"]},"
        + "{\"id\":\"reader\",\"name\":\"reader\",\"privileges\":[\"nx-all\"],\"roles\":[]}]}]}");

    assertEquals(List.of("role_list: reader", "role_list: deployer"),
        response.get("appliedConfigurations").findValuesAsText("message"));
    JsonNode exported = section(MAPPER.readTree(send(request("").GET(), "1").body()), "role_list");
    assertTrue(exported.get("roleConfigurationXOs").findValuesAsText("id").contains("deployer"));
  }

  @Test
  void appliesAContentSelectorBeforeThePrivilegeBasedOnIt() throws Exception {
    // The privilege section comes before the selector section it uses; the result shows the
    // selector applied first.
    JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"privilege_list\","
        + "\"privilegeConfigurationXOs\":[{\"id\":\"docs-read\",\"name\":\"docs-read\","
        + "\"type\":\"repository-content-selector\",\"properties\":{\"contentSelector\":\"docs\","
        + "\"repository\":\"*\",\"actions\":\"read\"}}]},{\"configurationTypeId\":\"selector_list\","
        + "\"selectorConfigurationXOs\":[{\"name\":\"docs\",\"type\":\"csel\","
        + "\"attributes\":{\"expression\":\"format == \\\"raw\\\"\"}}]}]}");

    assertEquals(List.of("selector_list: docs", "privilege_list: docs-read"),
        response.get("appliedConfigurations").findValuesAsText("message"));
  }

  @Test
  void refusesARoleNamingAMissingRole() throws Exception {
    JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"role_list\",\"roleConfigurationXOs\":["
        + "{\"id\":\"orphan\",\"name\":\"orphan\",\"privileges\":[],\"roles\":[\"absent\"]}]}]}");

    // A reference to a role found neither in the request nor in the database fails that section
    // with a message naming both roles, and nothing is applied.
    assertEquals("role_list: Role 'orphan' references role 'absent' which does not exist in the configuration or "
        + "database", response.get("failedConfigurations").get(0).get("message").asText());
    assertEquals(0, response.get("appliedConfigurations").size());
  }

  @Test
  void refusesARequestWithoutTheProtocolVersion() throws Exception {
    // A missing header and version "2" both get 400; only "1" is accepted here.
    assertEquals(400, send(request("").GET(), null).statusCode());
    assertEquals(400, send(request("").GET(), "2").statusCode());
  }

  @Test
  void refusesARepositoryWhoseBlobStoreIsMissing() throws Exception {
    // This goes through send rather than put because put asserts 200. A missing blob store gets
    // 422 with a plain-text line that carries an ID of hex digits and dashes.
    HttpResponse<String> response = send(request("").PUT(BodyPublishers.ofString(
        "{\"configurationXOs\":[{\"configurationTypeId\":\"repository_list\",\"repositoryConfigurationXOs\":["
            + "{\"repositoryName\":\"raw-files\",\"recipeName\":\"raw-hosted\",\"online\":true,"
            + "\"attributes\":{\"storage\":{\"blobStoreName\":\"nowhere\"}}}]}]}"))
        .header("Content-Type", "application/json"), "1");

    assertEquals(422, response.statusCode());
    assertTrue(response.body().matches(
        "ERROR: \\(ID [-0-9a-f]+\\) Repository 'raw-files' requires blob store 'nowhere', which does not exist"),
        response.body());
  }

  @Test
  void exportsASecretWithTheCipherAndReadsItBackOnApply() throws Exception {
    // The id of the stored secret is kept to show that applying stores the password under a new
    // id.
    String originalId = givenEmailPassword("smtp-secret");
    setCipher("migrate-pw");

    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    String encrypted = email.get("encryptedPassword").asText();
    // With a cipher set, the exported password is an encrypted value starting with "$".
    assertTrue(encrypted.startsWith("$"), encrypted);
    // Applying the exported section yields one applied entry; the password decrypts to the
    // original value under a different secret id.
    assertEquals(1, put(wrap(email)).get("appliedConfigurations").size());

    EmailConfiguration applied = server.getContext().getBean(EmailManager.class).getConfiguration();
    assertEquals("smtp-secret", new String(applied.getPassword().decrypt()));
    assertNotEquals(originalId, applied.getPassword().getId());
  }

  @Test
  void redactsASecretOnceTheCipherIsCleared() throws Exception {
    givenEmailPassword("smtp-secret");
    setCipher("migrate-pw");
    // Once the cipher is cleared with DELETE, the export gives "_REDACTED" instead of an encrypted
    // value.
    assertEquals(200, send(request("/cipher").DELETE(), "1").statusCode());

    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    assertEquals("_REDACTED", email.get("encryptedPassword").asText());
  }

  @Test
  void dropsASecretEncryptedWithAnotherCipher() throws Exception {
    givenEmailPassword("smtp-secret");
    setCipher("source-pw");
    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    // The section was exported under "source-pw" but is applied under "other-pw". put still gets
    // 200, yet the email password ends up null.
    setCipher("other-pw");

    put(wrap(email));

    assertNull(server.getContext().getBean(EmailManager.class).getConfiguration().getPassword());
  }

  @Test
  void importsAProxyWhoseBearerTokenReachesTheRemote() throws Exception {
    // CopyOnWriteArrayList because the handler adds entries on the HTTP server's thread while the
    // test thread reads them.
    List<String> authorizations = new CopyOnWriteArrayList<>();
    HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    remote.createContext("/", exchange -> {
      authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
      byte[] body = "{\"packages\":{}}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    remote.start();
    try {
      // The imported proxy uses bearer-token authentication with token id "imported-token"; this
      // section uses the lowercase key "httpclient".
      put("{\"configurationXOs\":[{\"configurationTypeId\":\"repository_list\",\"repositoryConfigurationXOs\":["
          + "{\"repositoryName\":\"token-proxy\",\"recipeName\":\"composer-proxy\",\"online\":true,\"attributes\":{"
          + "\"storage\":{\"blobStoreName\":\"default\"},\"proxy\":{\"remoteUrl\":\"http://127.0.0.1:"
          + remote.getAddress().getPort() + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},\"negativeCache\":"
          + "{\"enabled\":false},\"httpclient\":{\"blocked\":false,\"autoBlock\":false,\"authentication\":"
          + "{\"type\":\"bearerToken\",\"bearerTokenId\":\"imported-token\"}}}}]}]}");

      // The same admin builder is pointed at the proxy's packages.json, and a null version leaves
      // out the protocol header. The list must hold exactly one entry: one request reached the
      // remote, with "Bearer imported-token".
      assertEquals(200, send(request("").uri(URI.create("http://127.0.0.1:" + server.getPort()
          + "/repository/token-proxy/packages.json")), null).statusCode());
      assertEquals(List.of("Bearer imported-token"), authorizations);
    }
    finally {
      remote.stop(0);
    }
  }

  @Test
  void importsAnS3BlobStoreWithAPlainKeyAndMakesItsBucket(@TempDir final Path s3Dir) throws Exception {
    // The parameter-level TempDir gives this test its own bucket root.
    S3StandIn s3 = S3StandIn.start(s3Dir, 0);
    try {
      JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"blobstore_list\","
          + "\"blobStoreConfigurationXOs\":[{\"name\":\"s3-import\",\"type\":\"S3\",\"attributes\":{\"s3\":{"
          + "\"bucket\":\"fresh\",\"endpoint\":\"" + s3.endpoint() + "\",\"accessKeyId\":\"key\","
          + "\"secretAccessKey\":\"plain-secret\"}}}]}]}");

      assertEquals("APPLIED", response.at("/appliedConfigurations/0/status").asText(), response.toString());
      // Bucket "fresh" did not exist before, and applying the blob store created it as a
      // directory.
      assertTrue(Files.isDirectory(s3Dir.resolve("fresh")));
    }
    finally {
      s3.stop();
    }
  }

  @Test
  void importsAPlainCertificateOnce() throws Exception {
    // Self-signed certificate: the same name as subject and issuer, serial 1, valid from now for
    // one day, signed with its own RSA key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=imported");
    byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
        Date.from(Instant.now().plus(1, ChronoUnit.DAYS)), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256WithRSA").build(keys.getPrivate())).getEncoded();
    // MAPPER.writeValueAsString turns the PEM text into a quoted JSON string with escaped
    // newlines; note the key "certificateConfigurationsXOs".
    String section = "{\"configurationXOs\":[{\"configurationTypeId\":\"certificate_list\","
        + "\"certificateConfigurationsXOs\":[" + MAPPER.writeValueAsString("-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n") + "]}]}";

    // The same section applied twice is APPLIED the first time and NOT_APPLIED the second, since
    // the certificate is already there.
    assertEquals("APPLIED", put(section).at("/appliedConfigurations/0/status").asText());
    assertEquals("NOT_APPLIED", put(section).at("/notAppliedConfigurations/0/status").asText());
  }

  /**
   * Stores an email configuration whose password is encrypted through SecretsService, and returns
   * that secret's id.
   */
  private static String givenEmailPassword(final String password) {
    EmailConfiguration configuration = new EmailConfigurationData();
    configuration.setHost("smtp.example.org");
    configuration.setPort(25);
    configuration.setPassword(server.getContext().getBean(SecretsService.class)
        .encrypt("email", password.toCharArray(), null));
    server.getContext().getBean(EmailManager.class).setConfiguration(configuration, null);
    return configuration.getPassword().getId();
  }

  /**
   * The cipher password is sent as a text/plain body; a 200 is required, with the body shown on
   * failure.
   */
  private static void setCipher(final String password) throws Exception {
    HttpResponse<String> response = send(request("/cipher").POST(BodyPublishers.ofString(password))
        .header("Content-Type", "text/plain"), "1");
    assertEquals(200, response.statusCode(), response.body());
  }

  /**
   * Wraps one exported section into a request body holding only that section.
   */
  private static String wrap(final JsonNode section) {
    return "{\"configurationXOs\":[" + section + "]}";
  }

  /**
   * Applies a body and requires 200, so it only suits requests expected to succeed; returns the
   * parsed response.
   */
  private static JsonNode put(final String body) throws Exception {
    HttpResponse<String> response = send(request("").PUT(BodyPublishers.ofString(body))
        .header("Content-Type", "application/json"), "1");
    assertEquals(200, response.statusCode(), response.body());
    return MAPPER.readTree(response.body());
  }

  /**
   * Returns the first section with the given type id, or fails with the whole configuration in the
   * message.
   */
  private static JsonNode section(final JsonNode configuration, final String typeId) {
    for (JsonNode section : configuration.get("configurationXOs")) {
      if (typeId.equals(section.get("configurationTypeId").asText())) {
        return section;
      }
    }
    throw new AssertionError("No section " + typeId + " in " + configuration);
  }

  /**
   * Each request carries basic auth for admin with password admin123.
   */
  private static HttpRequest.Builder request(final String path) {
    return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request, final String version)
      throws Exception
  {
    // A null version leaves the header out, as for the missing-version case and the direct
    // repository request.
    if (version != null) {
      request.header(VERSION_HEADER, version);
    }
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}

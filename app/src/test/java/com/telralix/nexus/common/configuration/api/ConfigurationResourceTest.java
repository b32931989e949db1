package com.telralix.nexus.common.configuration.api;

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

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.internal.email.EmailConfigurationData;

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
    base = "http://127.0.0.1:" + server.getPort() + "/service/rest/v1/configuration";
  }

  @AfterAll
  static void stop() {
    server.close();
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void exportsTheInstanceConfiguration() throws Exception {
    HttpResponse<String> response = send(request("").GET(), "1");

    assertEquals(200, response.statusCode());
    assertEquals("1", response.headers().firstValue(VERSION_HEADER).orElse(null));
    JsonNode roles = section(MAPPER.readTree(response.body()), "role_list").get("roleConfigurationXOs");
    assertTrue(roles.findValuesAsText("id").contains("nx-admin"));
  }

  @Test
  void appliesRolesReferencingEachOther() throws Exception {
    JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"role_list\",\"roleConfigurationXOs\":["
        + "{\"id\":\"deployer\",\"name\":\"deployer\",\"privileges\":[],\"roles\":[\"reader\"]},"
        + "{\"id\":\"reader\",\"name\":\"reader\",\"privileges\":[\"nx-all\"],\"roles\":[]}]}]}");

    assertEquals(List.of("role_list: reader", "role_list: deployer"),
        response.get("appliedConfigurations").findValuesAsText("message"));
    JsonNode exported = section(MAPPER.readTree(send(request("").GET(), "1").body()), "role_list");
    assertTrue(exported.get("roleConfigurationXOs").findValuesAsText("id").contains("deployer"));
  }

  @Test
  void refusesARoleNamingAMissingRole() throws Exception {
    JsonNode response = put("{\"configurationXOs\":[{\"configurationTypeId\":\"role_list\",\"roleConfigurationXOs\":["
        + "{\"id\":\"orphan\",\"name\":\"orphan\",\"privileges\":[],\"roles\":[\"absent\"]}]}]}");

    assertEquals("role_list: Role 'orphan' references role 'absent' which does not exist in the configuration or "
        + "database", response.get("failedConfigurations").get(0).get("message").asText());
    assertEquals(0, response.get("appliedConfigurations").size());
  }

  @Test
  void refusesARequestWithoutTheProtocolVersion() throws Exception {
    assertEquals(400, send(request("").GET(), null).statusCode());
    assertEquals(400, send(request("").GET(), "2").statusCode());
  }

  @Test
  void refusesARepositoryWhoseBlobStoreIsMissing() throws Exception {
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
    String originalId = givenEmailPassword("smtp-secret");
    setCipher("migrate-pw");

    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    String encrypted = email.get("encryptedPassword").asText();
    assertTrue(encrypted.startsWith("$"), encrypted);
    assertEquals(1, put(wrap(email)).get("appliedConfigurations").size());

    EmailConfiguration applied = server.getContext().getBean(EmailManager.class).getConfiguration();
    assertEquals("smtp-secret", new String(applied.getPassword().decrypt()));
    assertNotEquals(originalId, applied.getPassword().getId());
  }

  @Test
  void redactsASecretOnceTheCipherIsCleared() throws Exception {
    givenEmailPassword("smtp-secret");
    setCipher("migrate-pw");
    assertEquals(200, send(request("/cipher").DELETE(), "1").statusCode());

    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    assertEquals("_REDACTED", email.get("encryptedPassword").asText());
  }

  @Test
  void dropsASecretEncryptedWithAnotherCipher() throws Exception {
    givenEmailPassword("smtp-secret");
    setCipher("source-pw");
    JsonNode email = section(MAPPER.readTree(send(request("").GET(), "1").body()), "email");
    setCipher("other-pw");

    put(wrap(email));

    assertNull(server.getContext().getBean(EmailManager.class).getConfiguration().getPassword());
  }

  private static String givenEmailPassword(final String password) {
    EmailConfiguration configuration = new EmailConfigurationData();
    configuration.setHost("smtp.example.org");
    configuration.setPort(25);
    configuration.setPassword(server.getContext().getBean(SecretsService.class)
        .encrypt("email", password.toCharArray(), null));
    server.getContext().getBean(EmailManager.class).setConfiguration(configuration, null);
    return configuration.getPassword().getId();
  }

  private static void setCipher(final String password) throws Exception {
    HttpResponse<String> response = send(request("/cipher").POST(BodyPublishers.ofString(password))
        .header("Content-Type", "text/plain"), "1");
    assertEquals(200, response.statusCode(), response.body());
  }

  private static String wrap(final JsonNode section) {
    return "{\"configurationXOs\":[" + section + "]}";
  }

  private static JsonNode put(final String body) throws Exception {
    HttpResponse<String> response = send(request("").PUT(BodyPublishers.ofString(body))
        .header("Content-Type", "application/json"), "1");
    assertEquals(200, response.statusCode(), response.body());
    return MAPPER.readTree(response.body());
  }

  private static JsonNode section(final JsonNode configuration, final String typeId) {
    for (JsonNode section : configuration.get("configurationXOs")) {
      if (typeId.equals(section.get("configurationTypeId").asText())) {
        return section;
      }
    }
    throw new AssertionError("No section " + typeId + " in " + configuration);
  }

  private static HttpRequest.Builder request(final String path) {
    return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request, final String version)
      throws Exception
  {
    if (version != null) {
      request.header(VERSION_HEADER, version);
    }
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}

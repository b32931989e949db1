package org.sonatype.nexus.validation;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Request bodies breaking their constraints are refused with 400 and the field named, before anything is stored:
 * in the server started with the professional edition put there by this test, behind the licence check.
 */
class BeanValidationProTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("nexus.usertoken.restapi.enabled", "true");
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    System.clearProperty("nexus.usertoken.restapi.enabled");
  }

  private static void assertRefused(final String field, final HttpResponse<String> response) throws Exception {
    assertEquals(400, response.statusCode(), response.body());
    JsonNode errors = TestServer.MAPPER.readTree(response.body());
    assertEquals(1, errors.size(), response.body());
    assertEquals(field, errors.get(0).get("id").asText());
  }

  @Test
  void invalidSettingsAreRefusedWithTheFieldNamed() throws Exception {
    assertRefused("url", server.send(server.rest("/v1/security/atlassian-crowd").PUT(body(
        "{\"enabled\":false,\"realmActive\":false,\"applicationName\":\"nexus\",\"applicationPassword\":\"secret\","
            + "\"url\":\"\"}"))));
    assertEquals("", server.json(server.rest("/v1/security/atlassian-crowd")).get("url").asText());

    assertRefused("expirationDays", server.send(server.rest("/v1/security/user-tokens").PUT(body(
        "{\"enabled\":true,\"protectContent\":false,\"expirationEnabled\":true,\"expirationDays\":-5}"))));
    assertEquals(false, server.json(server.rest("/v1/security/user-tokens")).get("enabled").asBoolean());

    assertRefused("members", server.send(server.rest("/v1/blobstores/group")
        .POST(body("{\"name\":\"empty\",\"members\":[],\"fillPolicy\":\"roundRobin\"}"))));
    assertEquals(404, server.send(server.rest("/v1/blobstores/group/empty")).statusCode());
  }

  @Test
  void repositoryRequestsLackingWhatTheFormatNeedsAreRefused() throws Exception {
    assertRefused("terraformSigning", server.send(server.rest("/v1/repositories/terraform/hosted").POST(body(
        "{\"name\":\"tf\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\","
            + "\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}"))));
    assertRefused("proxy.remoteUrl", server.send(server.rest("/v1/repositories/composer/proxy").POST(body(
        "{\"name\":\"cp\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\","
            + "\"strictContentTypeValidation\":true},\"proxy\":{\"contentMaxAge\":1}}"))));
    assertEquals(404, server.send(server.rest("/v1/repositories/composer/proxy/cp")).statusCode());
  }
}

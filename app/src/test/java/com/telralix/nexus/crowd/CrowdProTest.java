/*
 * Starts a small loopback HTTP server that answers only the Crowd user search, then a
 * professional-edition test server. One test walks the atlassian-crowd REST endpoints in order:
 * read blank settings, verify with a right and a wrong password, save, then verify with the
 * password placeholder. It then checks the UI state, cache clearing and that the user manager
 * returns nothing. Both servers are static and shared by the class; they are stopped in reverse
 * order of start.
 */
package com.telralix.nexus.crowd;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.crowd.internal.CrowdUserManager;
import com.telralix.nexus.crowd.internal.ui.CrowdStateContributor;
import com.telralix.nexus.crowd.internal.ui.CrowdStateXO;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.security.user.UserNotFoundTransientException;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Crowd settings of the professional edition (put there by this test) against a small Crowd server on loopback;
 * the licence check stays in force, so Crowd is configured but never active.
 */
class CrowdProTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static HttpServer crowdServer;

  private static String crowdUrl;

  @BeforeAll
  static void start() throws Exception {
    // answers the user search of the application "nexus" with the password "secret"
    crowdServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler compares the Authorization header with Basic of nexus:secret, so only the
    // password in settings() decides the answer.
    crowdServer.createContext("/crowd/rest/usermanagement/1/search", exchange -> {
      String expected = "Basic " + Base64.getEncoder().encodeToString("nexus:secret".getBytes(StandardCharsets.UTF_8));
      boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
      // A 200 with an empty user list means the application login was accepted. Any other header
      // gets a 401 with a reason body, which the server turns into the 400 message asserted below.
      byte[] answer = (allowed ? "{\"users\":[]}" : "{\"reason\":\"INVALID_APPLICATION\"}").getBytes(StandardCharsets.UTF_8);
      // The length passed is the byte length of the answer, which is also its character count
      // because both bodies are ASCII.
      exchange.sendResponseHeaders(allowed ? 200 : 401, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    crowdServer.start();
    // The port chosen by the OS is read back to build the base URL that settings() embeds.
    crowdUrl = "http://127.0.0.1:" + crowdServer.getAddress().getPort() + "/crowd";
    // The loopback server is already answering and crowdUrl is set before the test server starts.
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    // stop(0) does not wait for open exchanges to finish.
    server.close();
    crowdServer.stop(0);
  }

  @Test
  void settingsAreStoredAndTheConnectionVerifiedButCrowdStaysInactiveWithoutLicence() throws Exception {
    JsonNode blank = server.json(server.rest("/v1/security/atlassian-crowd").GET());
    assertEquals("", blank.get("url").asText());
    assertFalse(blank.get("enabled").asBoolean());

    // verify-connection answers 204 when the search is accepted, and 400 with a plain text message
    // when the loopback server returns 401.
    assertEquals(204, server.send(server.rest("/v1/security/atlassian-crowd/verify-connection")
        .POST(body(settings("secret")))).statusCode());
    var refused = server.send(server.rest("/v1/security/atlassian-crowd/verify-connection")
        .POST(body(settings("wrong"))));
    assertEquals(400, refused.statusCode());
    assertEquals("Invalid application name and/or password", refused.body());

    // PUT returns the stored settings, with the password masked as the placeholder.
    JsonNode saved = server.json(server.rest("/v1/security/atlassian-crowd").PUT(body(settings("secret"))));
    assertEquals(crowdUrl, saved.get("url").asText());
    assertEquals(PasswordPlaceholder.get(), saved.get("applicationPassword").asText());
    assertTrue(saved.get("realmActive").asBoolean());
    // the capability is enabled, but the licence does not cover Crowd: it is not active
    assertFalse(saved.get("enabled").asBoolean());

    // the stored password is used for a placeholder
    assertEquals(204, server.send(server.rest("/v1/security/atlassian-crowd/verify-connection")
        .POST(body(settings(PasswordPlaceholder.get())))).statusCode());

    // getState is the map given to the user interface: the licence is reported invalid, while the
    // realm flag stays true as saved above.
    Map<String, Object> state = server.context().getBean(CrowdStateContributor.class).getState();
    assertFalse(((CrowdStateXO) state.get("crowd")).isLicenseValid());
    assertEquals(true, state.get("crowdRealmEnabled"));

    // clear-cache takes an empty body and still answers 204 while Crowd is inactive.
    assertEquals(204, server.send(server.rest("/v1/security/atlassian-crowd/clear-cache").POST(body(""))).statusCode());

    // the user source asks nothing of an inactive Crowd
    CrowdUserManager users = server.context().getBean(CrowdUserManager.class);
    assertTrue(users.listUsers().isEmpty());
    // A lookup raises the transient not-found exception, not a plain not-found.
    assertThrows(UserNotFoundTransientException.class, () -> users.getUser("alice"));
  }

  /**
   * Builds the JSON body for both verify and save. Only the password varies; the URL points at the
   * loopback server, and the timeout is 5.
   */
  private static String settings(final String password) {
    return "{\"enabled\":true,\"realmActive\":true,\"applicationName\":\"nexus\",\"applicationPassword\":\""
        + password + "\",\"url\":\"" + crowdUrl + "\",\"useTrustStoreForUrl\":false,\"timeout\":5}";
  }
}

/*
 * Starts the test server with the nexus data store set by system properties that point at an H2
 * file in the temp directory. It then checks the beta data-store REST API, the internal UI
 * endpoint and access control. The properties are set before start and cleared after close. The
 * tests share one server, so an advanced value changed by one test may be seen by another. For
 * that reason the access test only asserts that the refused value was not stored.
 */
package com.telralix.nexus.datastore.internal.rest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.shiro.authc.credential.PasswordService;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server, started as the product starts it, finds its database through the system properties naming the
 * "nexus" data store; the data store API shows that configuration and takes a change of its advanced settings only.
 */
class DataStoreApiTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static Map<String, String> properties;

  @BeforeAll
  static void start() throws Exception {
    // The username and password have surrounding spaces, and the API later reports the username
    // trimmed to sa. The pool size 7 and the advanced maxLifetime are passed as given.
    properties = Map.of(
        "nexus.datastore.nexus.jdbcUrl", "jdbc:h2:file:" + dataDir.resolve("db/custom"),
        "nexus.datastore.nexus.username", " sa ",
        "nexus.datastore.nexus.password", " pw ",
        "nexus.datastore.nexus.maximumPoolSize", "7",
        "nexus.datastore.nexus.advanced", "maxLifetime=600000");
    properties.forEach(System::setProperty);
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    // Clearing after close keeps these properties out of later tests in the same JVM.
    properties.keySet().forEach(System::clearProperty);
  }

  @Test
  void theServersDatabaseIsTheOneTheSystemPropertiesName() throws Exception {
    JsonNode store = server.json(server.rest("/beta/data-store/"));

    assertEquals("nexus", store.get("name").asText());
    assertEquals("jdbc", store.get("type").asText());
    assertEquals("system-properties", store.get("source").asText());
    // The URL is reported exactly as given, and H2 created custom.mv.db beside it, which shows the
    // server opened that file.
    assertEquals("jdbc:h2:file:" + dataDir.resolve("db/custom"), store.get("jdbcUrl").asText());
    assertEquals("sa", store.get("username").asText());
    assertEquals(7, store.get("maximumPoolSize").asInt());
    // The password is never part of the response.
    assertFalse(store.has("password"));
    assertTrue(Files.exists(dataDir.resolve("db/custom.mv.db")));
  }

  @Test
  void onlyTheAdvancedSettingsChange() throws Exception {
    // The GET response is reused as the PUT body, so only the fields changed below differ from
    // what is stored.
    ObjectNode store = (ObjectNode) server.json(server.rest("/beta/data-store/"));
    store.put("advanced", "maxLifetime=300000");
    assertEquals(204, server.send(server.rest("/beta/data-store/").PUT(TestServer.body(store.toString())))
        .statusCode());
    assertEquals("maxLifetime=300000", server.json(server.rest("/beta/data-store/")).get("advanced").asText());

    // The body still carries the new advanced value, so the refusal is caused by jdbcUrl alone.
    store.put("jdbcUrl", "jdbc:h2:mem:elsewhere");
    HttpResponse<String> refused = server.send(server.rest("/beta/data-store/").PUT(TestServer.body(store.toString())));
    assertEquals(400, refused.statusCode());
    // The message names the attribute and the old->new value. The body is a JSON string, hence the
    // leading quote checked next.
    assertTrue(refused.body().contains("Not allowed to set attributes->jdbcUrl to value jdbc:h2:file:"
        + dataDir.resolve("db/custom") + "->jdbc:h2:mem:elsewhere."), refused.body());
    assertTrue(refused.body().startsWith("\"Not allowed to set "), refused.body());
  }

  @Test
  void theUserInterfaceShowsThePoolSize() throws Exception {
    JsonNode store = server.json(server.rest("/internal/ui/datastore"));

    assertEquals(7, store.get("maximumConnectionPool").asInt());
    assertEquals("sa", store.get("username").asText());
  }

  @Test
  void anonymousAndNonAdminCallersAreRefused() throws Exception {
    // The viewer is given no roles at all.
    server.context().getBean(SecurityConfiguration.class).addUser(user("viewer"), Set.of());
    // like the user interface's data store page, the API is for administrators, not for data store privileges alone
    SecurityConfigurationManager security = server.context().getBean(SecurityConfigurationManager.class);
    // An application privilege on the datastores domain with all actions, given to keeper through
    // a role. It shows that this privilege alone does not grant access.
    CPrivilege dataStores = new CPrivilege();
    dataStores.setId("data-stores");
    dataStores.setName("data-stores");
    dataStores.setType("application");
    dataStores.setProperties(Map.of("domain", "datastores", "actions", "*"));
    security.createPrivilege(dataStores);
    CRole keeper = new CRole();
    keeper.setId("keeper");
    keeper.setName("keeper");
    keeper.setPrivileges(Set.of("data-stores"));
    security.createRole(keeper);
    security.createUser(user("keeper"), Set.of("keeper"));
    String change = "{\"name\":\"nexus\",\"advanced\":\"maxLifetime=1\"}";
    // The scheme None is expected to get 401, and the two authenticated non-admin users 403, for
    // both GET and PUT.
    for (String authorization : new String[]{"None", basic("viewer:viewer123"), basic("keeper:keeper123")}) {
      int refused = "None".equals(authorization) ? 401 : 403;
      HttpResponse<String> read = server.send(server.rest("/beta/data-store/").setHeader("Authorization", authorization));
      assertEquals(refused, read.statusCode());
      // A refused read must not leak the JDBC URL.
      assertFalse(read.body().contains("jdbc:h2"), read.body());
      assertEquals(refused, server.send(server.rest("/beta/data-store/").setHeader("Authorization", authorization)
          .PUT(TestServer.body(change))).statusCode());
    }
    // Read as admin afterwards, the value shows that none of the refused PUTs stored
    // maxLifetime=1.
    assertFalse(server.json(server.rest("/beta/data-store/")).get("advanced").asText().equals("maxLifetime=1"));
  }

  private static String basic(final String credentials) {
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The password is the id followed by 123, hashed with the server's PasswordService, which
   * matches the credentials given to basic().
   */
  private CUser user(final String id) {
    CUser user = new CUser();
    user.setId(id);
    user.setStatus(CUser.STATUS_ACTIVE);
    user.setPassword(server.context().getBean(PasswordService.class).encryptPassword(id + "123"));
    return user;
  }
}

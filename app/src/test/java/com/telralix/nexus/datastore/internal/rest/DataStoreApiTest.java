package com.telralix.nexus.datastore.internal.rest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    properties.keySet().forEach(System::clearProperty);
  }

  @Test
  void theServersDatabaseIsTheOneTheSystemPropertiesName() throws Exception {
    JsonNode store = server.json(server.rest("/beta/data-store/"));

    assertEquals("nexus", store.get("name").asText());
    assertEquals("jdbc", store.get("type").asText());
    assertEquals("system-properties", store.get("source").asText());
    assertEquals("jdbc:h2:file:" + dataDir.resolve("db/custom"), store.get("jdbcUrl").asText());
    assertEquals("sa", store.get("username").asText());
    assertEquals(7, store.get("maximumPoolSize").asInt());
    assertFalse(store.has("password"));
    assertTrue(Files.exists(dataDir.resolve("db/custom.mv.db")));
  }

  @Test
  void onlyTheAdvancedSettingsChange() throws Exception {
    ObjectNode store = (ObjectNode) server.json(server.rest("/beta/data-store/"));
    store.put("advanced", "maxLifetime=300000");
    assertEquals(204, server.send(server.rest("/beta/data-store/").PUT(TestServer.body(store.toString())))
        .statusCode());
    assertEquals("maxLifetime=300000", server.json(server.rest("/beta/data-store/")).get("advanced").asText());

    store.put("jdbcUrl", "jdbc:h2:mem:elsewhere");
    HttpResponse<String> refused = server.send(server.rest("/beta/data-store/").PUT(TestServer.body(store.toString())));
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("Not allowed to set attributes->jdbcUrl to value jdbc:h2:file:"
        + dataDir.resolve("db/custom") + "->jdbc:h2:mem:elsewhere."), refused.body());
  }

  @Test
  void theUserInterfaceShowsThePoolSize() throws Exception {
    JsonNode store = server.json(server.rest("/internal/ui/datastore"));

    assertEquals(7, store.get("maximumConnectionPool").asInt());
    assertEquals("sa", store.get("username").asText());
  }
}

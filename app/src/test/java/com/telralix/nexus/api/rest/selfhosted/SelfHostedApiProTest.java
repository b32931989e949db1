/*
 * Tests the capability and group blob store REST endpoints against one server shared by the class,
 * started once with the flag true and closed after all tests. The capability test finds a tags
 * capability through the registry. It checks that the REST API neither lists that capability nor
 * lets it be created, deleted or updated, and that it stays enabled. The blob store test creates
 * two file stores through the manager, then creates, updates, reads and converts groups over REST.
 * It checks the resulting configuration through the manager.
 */
package com.telralix.nexus.api.rest.selfhosted;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupConfigurationHelper;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.capability.CapabilityIdentity.capabilityIdentity;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;
import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

/**
 * The self-hosted REST API (capabilities, group blob stores) in the server started with the professional edition
 * put there by this test.
 */
class SelfHostedApiProTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void capabilitiesOfTypesNotExposedAreNeitherListedNorChanged() throws Exception {
    CapabilityRegistry registry = server.context().getBean(CapabilityRegistry.class);
    // The filter includes types that are not exposed, since tags is expected to be one of them;
    // the first match is taken.
    CapabilityReference tags = registry.get(capabilities().withType(capabilityType("tags")).includeNotExposed())
        .iterator().next();
    String id = tags.context().id().toString();

    assertFalse(server.json(server.rest("/v1/capabilities")).findValuesAsText("id").contains(id));
    assertFalse(server.json(server.rest("/v1/capabilities/types")).findValuesAsText("id").contains("tags"));
    // Creating that type, and deleting or updating the existing one, are refused with 400; an
    // unknown id answers 404 instead.
    assertEquals(400, server.send(server.rest("/v1/capabilities")
        .POST(body("{\"type\":\"tags\",\"enabled\":true,\"properties\":{}}"))).statusCode());
    assertEquals(400, server.send(server.rest("/v1/capabilities/" + id).DELETE()).statusCode());
    assertEquals(400, server.send(server.rest("/v1/capabilities/" + id)
        .PUT(body("{\"enabled\":false,\"properties\":{}}"))).statusCode());
    assertEquals(404, server.send(server.rest("/v1/capabilities/no-such-id").DELETE()).statusCode());
    // The refused PUT with enabled false left the capability enabled.
    assertTrue(registry.get(capabilityIdentity(id)).context().isEnabled());
  }

  @Test
  void aGroupBlobStoreIsCreatedReadAndMadeFromAStore() throws Exception {
    BlobStoreManager blobStores = server.context().getBean(BlobStoreManager.class);
    fileStore(blobStores, "first");
    fileStore(blobStores, "second");

    // Created with one member and then replaced with both; the members come back in the order they
    // were given.
    assertEquals(204, server.send(server.rest("/v1/blobstores/group")
        .POST(body("{\"name\":\"both\",\"members\":[\"first\"],\"fillPolicy\":\"roundRobin\"}"))).statusCode());
    assertEquals(204, server.send(server.rest("/v1/blobstores/group/both")
        .PUT(body("{\"members\":[\"first\",\"second\"],\"fillPolicy\":\"roundRobin\"}"))).statusCode());
    JsonNode group = server.json(server.rest("/v1/blobstores/group/both"));
    assertEquals("[\"first\",\"second\"]", group.get("members").toString());
    assertEquals("roundRobin", group.get("fillPolicy").asText());
    // Reading a plain file store as a group is a 400, and an unknown name is a 404.
    assertEquals(400, server.send(server.rest("/v1/blobstores/group/first")).statusCode());
    assertEquals(404, server.send(server.rest("/v1/blobstores/group/none")).statusCode());
    // A missing member is refused with a plain-text body that names it.
    HttpResponse<String> unknownMember = server.send(server.rest("/v1/blobstores/group")
        .POST(body("{\"name\":\"ghosts\",\"members\":[\"first\",\"ghost\"],\"fillPolicy\":\"roundRobin\"}")));
    assertEquals(400, unknownMember.statusCode());
    assertEquals("Blob store group member ghost does not exist", unknownMember.body());

    // The path gives the store to convert and a new name for its original; _second is refused, as
    // is first, the name of an existing store.
    assertEquals(400, server.send(server.rest("/v1/blobstores/group/convert/second/_second")
        .POST(body(""))).statusCode());
    assertEquals(400, server.send(server.rest("/v1/blobstores/group/convert/second/first")
        .POST(body(""))).statusCode());
    // Converting second keeps that name for a new group whose single member is the old store,
    // renamed second-original.
    JsonNode converted = server.json(server.rest("/v1/blobstores/group/convert/second/second-original")
        .POST(body("")));
    assertEquals("second", converted.get("name").asText());
    assertEquals(List.of("second-original"),
        BlobStoreGroupConfigurationHelper.memberNames(blobStores.get("second").getBlobStoreConfiguration()));
    assertInstanceOf(BlobStoreGroup.class, blobStores.get("second"));
    assertEquals("second-original", blobStores.get("second-original").getBlobStoreConfiguration().getName());
    // Converting second again, now that it is a group, is refused.
    assertEquals(400, server.send(server.rest("/v1/blobstores/group/convert/second/third")
        .POST(body(""))).statusCode());
  }

  /**
   * Creates a File blob store whose path attribute, nested under the file key, equals its name;
   * the HashMap copies keep the attributes mutable, which Map.of would not.
   */
  private static void fileStore(final BlobStoreManager blobStores, final String name) {
    BlobStoreConfiguration configuration = blobStores.newConfiguration();
    configuration.setName(name);
    configuration.setType("File");
    configuration.setAttributes(new HashMap<>(Map.of("file", new HashMap<>(Map.of("path", name)))));
    blobStores.create(configuration);
  }
}

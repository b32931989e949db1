package com.telralix.nexus.tags;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;
import com.telralix.nexus.tags.datastore.TagData;
import com.telralix.nexus.tags.service.TagService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskState;
import org.springframework.context.ApplicationContext;
import org.slf4j.LoggerFactory;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tags over HTTP and the tag cleanup task, in the server started with the professional edition put there by this
 * test (the server itself starts as the community edition without a licence), on Swift hosted components.
 */
class TagsProTest
{
  private static final String MANIFEST = "// swift-tools-version:5.7\nimport PackageDescription\n";

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, true);
    server.createHosted("swift", "tagged");
    publish("tagged", "acme", "kit", "1.0.0");
    publish("tagged", "acme", "kit", "2.0.0");
    publish("tagged", "acme", "tool", "1.0.0");
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void theConfigurationExportHoldsTheTags() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"exported\",\"attributes\":{\"jdk\":\"17\"}}")));

    JsonNode configuration = server.json(server.rest("/v1/configuration")
        .header("X-Nexus-Migration-Protocol-Version", "1"));
    JsonNode tags = configuration.findParent("tagConfigurationXOs").get("tagConfigurationXOs");
    assertTrue(tags.findValuesAsText("name").contains("exported"), tags.toString());
  }

  @Test
  void anAssociationIsAuditedWithItsInitiator() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"audited\"}")));
    ch.qos.logback.classic.Logger audit = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("audit");
    ListAppender<ILoggingEvent> records = new ListAppender<>();
    records.start();
    audit.addAppender(records);
    try {
      server.json(server.rest("/v1/tags/associate/audited?repository=tagged&name=tool").POST(body("")));
    }
    finally {
      audit.detachAppender(records);
      server.send(server.rest("/v1/tags/audited").DELETE());
    }
    assertTrue(records.list.stream().map(ILoggingEvent::getFormattedMessage)
        .anyMatch(record -> record.contains(" associated tool by admin")), records.list.toString());
  }

  @Test
  void aTagIsCreatedReadUpdatedAndDeleted() throws Exception {
    JsonNode created = server.json(server.rest("/v1/tags").POST(body("{\"name\":\"release-1\",\"attributes\":{\"jdk\":\"17\"}}")));
    assertEquals("release-1", created.get("name").asText());
    assertTrue(created.get("firstCreated").asLong() > 0);

    assertEquals("17", server.json(server.rest("/v1/tags/release-1").GET()).at("/attributes/jdk").asText());
    JsonNode updated = server.json(server.rest("/v1/tags/release-1").PUT(body("{\"attributes\":{\"jdk\":\"21\"}}")));
    assertEquals("21", updated.at("/attributes/jdk").asText());
    assertEquals("21", server.json(server.rest("/v1/tags/release-1").GET()).at("/attributes/jdk").asText());

    assertEquals(204, server.send(server.rest("/v1/tags/release-1").DELETE()).statusCode());
    assertEquals(404, server.send(server.rest("/v1/tags/release-1").GET()).statusCode());
  }

  @Test
  void tagsAreListedAPageAtATime() throws Exception {
    TagService tags = context().getBean(TagService.class);
    for (int i = 0; i < 120; i++) {
      tags.create("page-" + i, Map.of());
    }

    JsonNode first = server.json(server.rest("/v1/tags").GET());
    List<String> names = new ArrayList<>();
    first.get("items").forEach(tag -> names.add(tag.get("name").asText()));
    JsonNode next = server.json(server.rest("/v1/tags?continuationToken=" + first.get("continuationToken").asText()).GET());
    next.get("items").forEach(tag -> names.add(tag.get("name").asText()));

    assertEquals(100, first.get("items").size());
    assertTrue(next.get("continuationToken").isNull());
    assertTrue(names.contains("page-0") && names.contains("page-119"), names.toString());
  }

  @Test
  void aDuplicateOrUnknownTagIsRefused() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"twice\"}")));

    HttpResponse<String> duplicate = server.send(server.rest("/v1/tags").POST(body("{\"name\":\"twice\"}")));
    HttpResponse<String> unknown = server.send(server.rest("/v1/tags/associate/none?repository=tagged").POST(body("")));
    HttpResponse<String> badName = server.send(server.rest("/v1/tags").POST(body("{\"name\":\"_hidden\"}")));
    HttpResponse<String> tooLarge = server.send(server.rest("/v1/tags").POST(body("{\"name\":\"large\","
        + "\"attributes\":{\"text\":\"" + "x".repeat(21 * 1024) + "\"}}")));

    assertEquals(400, duplicate.statusCode());
    assertEquals("Tag 'twice' already exists", duplicate.body());
    assertEquals(404, unknown.statusCode());
    assertEquals("Tag 'none' not found", unknown.body());
    assertEquals(400, badName.statusCode());
    assertEquals("Attributes for tag exceeded maximum size of '20480' bytes", tooLarge.body());
    assertEquals(404, server.send(server.rest("/v1/tags/large").GET()).statusCode());
  }

  @Test
  void theComponentTagStoreOfEveryFormatIsRegistered() {
    assertEquals(22, context().getBeansOfType(ComponentTagConfigurationSupport.class).size());
    assertEquals("swift", context().getBean(ComponentTagStoreManager.class)
        .getStoreForRepository(context().getBean(RepositoryManager.class).get("tagged")).getFormat());
  }

  @Test
  void aTagIsAssociatedWithTheComponentsASearchFindsAndShownBySearchAndComponents() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"qa\"}")));

    JsonNode associated = server.json(server.rest("/v1/tags/associate/qa?repository=tagged&name=kit").POST(body("")));
    assertEquals(2, associated.at("/data/components associated").asInt());
    assertEquals(List.of("1.0.0", "2.0.0"), versions(server.json(server.rest("/v1/search?tag=qa").GET())));
    JsonNode components = server.json(server.rest("/v1/components?repository=tagged").GET());
    components.get("items").forEach(component -> assertEquals(
        "kit".equals(component.get("name").asText()) ? "[\"qa\"]" : "null", String.valueOf(component.get("tags"))));

    JsonNode disassociated = server.json(server.rest("/v1/tags/associate/qa?repository=tagged&name=kit&version=1.0.0")
        .DELETE());
    assertEquals(1, disassociated.at("/data/components disassociated").asInt());
    assertEquals(List.of("2.0.0"), versions(server.json(server.rest("/v1/search?tag=qa").GET())));
  }

  @Test
  void anUploadWithATagAssociatesIt() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"uploaded\"}")));

    assertEquals(204, server.send(server.multipart("/v1/components?repository=tagged", upload("lib", "uploaded")))
        .statusCode());
    HttpResponse<String> unknown = server.send(server.multipart("/v1/components?repository=tagged",
        upload("other", "nope")));

    JsonNode found = server.json(server.rest("/v1/search?tag=uploaded").GET());
    assertEquals("lib", found.at("/items/0/name").asText());
    assertEquals(1, found.get("items").size());
    assertEquals(404, unknown.statusCode());
    assertEquals("Tag 'nope' not found", unknown.body());
  }

  @Test
  void cleanupDeletesTagsByNameOrAgeWithOrWithoutTheirComponents() throws Exception {
    server.json(server.rest("/v1/tags").POST(body("{\"name\":\"old-1\"}")));
    server.json(server.rest("/v1/tags/associate/old-1?repository=tagged&name=tool").POST(body("")));
    TagData aged = new TagData();
    aged.name("aged");
    aged.setFirstCreated(OffsetDateTime.now().minusDays(40));
    aged.setLastUpdated(OffsetDateTime.now().minusDays(40));
    context().getBean(TagStore.class).create(aged);

    assertEquals(TaskState.OK, server.runTask("tags.cleanup", "nameRegex", "old-.*"));
    assertEquals(404, server.send(server.rest("/v1/tags/old-1").GET()).statusCode());
    assertEquals(1, server.json(server.rest("/v1/search?name=tool").GET()).get("items").size());

    server.json(server.rest("/v1/tags/associate/aged?repository=tagged&name=tool").POST(body("")));
    assertEquals(TaskState.OK, server.runTask("tags.cleanup", "firstCreatedDays", "30",
        "deleteAssociatedComponents", "true"));
    assertEquals(404, server.send(server.rest("/v1/tags/aged").GET()).statusCode());
    assertEquals(0, server.json(server.rest("/v1/search?name=tool").GET()).get("items").size());
    assertEquals(2, server.json(server.rest("/v1/search?name=kit").GET()).get("items").size());
  }

  private static Map<String, Object> upload(final String name, final String tag) throws Exception {
    Map<String, Object> parts = new java.util.LinkedHashMap<>();
    parts.put("swift.scope", "acme");
    parts.put("swift.name", name);
    parts.put("swift.version", "1.0.0");
    parts.put("swift.tag", tag);
    parts.put("swift.asset", zip());
    return parts;
  }

  private static ApplicationContext context() {
    return server.context();
  }

  private static List<String> versions(final JsonNode page) {
    List<String> versions = new ArrayList<>();
    page.get("items").forEach(item -> versions.add(item.get("version").asText()));
    versions.sort(null);
    return versions;
  }

  private static void publish(final String repository, final String scope, final String name, final String version)
      throws Exception
  {
    assertEquals(201, server.send(server.request("/repository/" + repository + "/" + scope + "/" + name + "/" + version)
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip()))).statusCode());
  }

  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("pkg/Package.swift"));
      zip.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

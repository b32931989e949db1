package com.telralix.nexus.exportimport;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The import of one asset over HTTP, in the server started as the product starts (the community edition, whose
 * licence feature verifier lets the import's feature check pass), into a Cargo hosted repository.
 */
class RepositoryImportTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void anAssetIsImportedWithItsTimes() throws Exception {
    server.createHosted("cargo", "single");
    Map<String, Object> parts = new LinkedHashMap<>();
    parts.put("asset", "crate bytes".getBytes(StandardCharsets.UTF_8));
    parts.put("attributes", "{\"path\":\"/crates/demo/demo-2.0.0.crate\",\"lastModified\":\"2020-01-02T03:04:05Z\","
        + "\"blobCreated\":\"2021-02-03T04:05:06Z\",\"lastDownloaded\":\"2022-03-04T05:06:07Z\"}");

    HttpResponse<String> response = server.send(server.multipart("/v1/configuration/assets/single/import", parts)
        .header("X-Nexus-Migration-Protocol-Version", "1"));

    assertEquals(201, response.statusCode(), response.body());
    JsonNode imported = TestServer.MAPPER.readTree(response.body());
    assertEquals("/crates/demo/demo-2.0.0.crate", imported.get("path").asText());
    FluentAsset asset = server.context().getBean(RepositoryManager.class).get("single").facet(ContentFacet.class)
        .assets().path("/crates/demo/demo-2.0.0.crate").find().orElseThrow();
    assertEquals(OffsetDateTime.parse("2020-01-02T03:04:05Z").toInstant(), asset.created().toInstant());
    assertEquals(OffsetDateTime.parse("2021-02-03T04:05:06Z").toInstant(),
        asset.blob().orElseThrow().blobCreated().toInstant());
    assertEquals(OffsetDateTime.parse("2022-03-04T05:06:07Z").toInstant(), asset.lastDownloaded().orElseThrow()
        .toInstant());
  }

  @Test
  void assetsNewerThanATimeArePagedByHundreds() throws Exception {
    server.createHosted("cargo", "many");
    long newerThan = 0;
    for (int i = 0; i < 130; i++) {
      if (i == 30) {
        Thread.sleep(50);
        newerThan = System.currentTimeMillis();
        Thread.sleep(50);
      }
      Map<String, Object> parts = new LinkedHashMap<>();
      parts.put("asset", new byte[]{(byte) i});
      parts.put("attributes", "{\"path\":\"/crates/demo/demo-" + i + ".crate\"}");
      assertEquals(201, server.send(server.multipart("/v1/configuration/assets/many/import", parts)
          .header("X-Nexus-Migration-Protocol-Version", "1")).statusCode());
    }
    String assets = "/v1/configuration/assets?repository=many&newerThan=" + newerThan;

    JsonNode first = server.json(server.rest(assets).header("X-Nexus-Migration-Protocol-Version", "1")
        .timeout(Duration.ofSeconds(30)));
    JsonNode second = server.json(server.rest(assets + "&continuationToken=" + first.get("continuationToken")
        .asText()).header("X-Nexus-Migration-Protocol-Version", "1").timeout(Duration.ofSeconds(30)));

    assertEquals("/crates/demo/demo-30.crate", first.at("/items/0/path").asText());
    assertEquals(100, first.get("items").size());
    assertEquals(0, second.get("items").size());
    assertTrue(second.get("continuationToken").isNull());
  }
}

/*
 * Starts the server with the Go hosted feature property set, creates a hosted Go repository over
 * REST, fills it through the multipart asset import endpoint and reads it back over module proxy
 * paths. The property is set before TestServer.start and cleared only after the server closes, so
 * it is present for the whole server lifetime. The import helpers and get all address the
 * repository go-hosted on the one static server.
 */
package com.telralix.nexus.repository.golang;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A Go hosted repository (feature setting nexus.golang.hosted) in the server started as the product starts: made
 * over REST, filled by the asset import, read by the Go module proxy protocol.
 */
class GoHostedRepositoryTest
{
  /**
   * Module path with a leading slash, so it can be appended straight after the repository prefix
   * in both import paths and reads.
   */
  private static final String MODULE = "/example.com/hello";

  @TempDir
  static Path dataDir;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // Set before the server starts, so the flag is already in place when startup runs.
    System.setProperty("nexus.golang.hosted", "true");
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    // Cleared after close so later tests in the same JVM do not inherit the flag.
    System.clearProperty("nexus.golang.hosted");
  }

  @Test
  void importedModulesAreServedByTheModuleProxyProtocol() throws Exception {
    server.createHosted("go", "go-hosted");
    // Each version gets its info, mod and zip files; the list check below expects these two
    // versions in this order, one per line with a trailing newline.
    for (String version : new String[]{"v1.0.0", "v1.10.0-rc.1"}) {
      assertEquals(201, importAsset(MODULE + "/@v/" + version + ".info",
          "{\"Version\":\"" + version + "\",\"Time\":\"2024-01-02T03:04:05Z\"}").statusCode());
      assertEquals(201, importAsset(MODULE + "/@v/" + version + ".mod", "module example.com/hello\n").statusCode());
      assertEquals(201, importAsset(MODULE + "/@v/" + version + ".zip", zip(version)).statusCode());
    }
    // A version with no v prefix and no patch number is refused with 400, so nothing is stored for
    // it.
    assertEquals(400, importAsset(MODULE + "/@v/1.2.zip", "no v, no patch").statusCode());

    assertEquals("v1.0.0\nv1.10.0-rc.1\n", get(MODULE + "/@v/list").body());
    assertEquals("{\"Version\":\"v1.0.0\",\"Time\":\"2024-01-02T03:04:05Z\"}", get(MODULE + "/@v/v1.0.0.info").body());
    assertEquals("module example.com/hello\n", get(MODULE + "/@v/v1.10.0-rc.1.mod").body());
    // The zip is read as bytes instead of through get, because get decodes the body to a String
    // and the archive must match byte for byte.
    assertArrayEquals(zip("v1.10.0-rc.1"), HttpClient.newHttpClient().send(
        server.request("/repository/go-hosted" + MODULE + "/@v/v1.10.0-rc.1.zip").build(), BodyHandlers.ofByteArray())
        .body());
    // Nothing was stored under v1.2.0, since the 1.2 import was refused, so the read gets 404.
    assertEquals(404, get(MODULE + "/@v/v1.2.0.zip").statusCode());
    assertEquals(404, get("/example.com/other/@v/list").statusCode());
  }

  private static HttpResponse<String> importAsset(final String path, final String content) throws Exception {
    return importAsset(path, content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The LinkedHashMap keeps the asset part before the attributes part. The path is placed into the
   * attributes JSON unescaped, so it must not contain quotes or backslashes.
   */
  private static HttpResponse<String> importAsset(final String path, final byte[] content) throws Exception {
    Map<String, Object> parts = new LinkedHashMap<>();
    parts.put("asset", content);
    parts.put("attributes", "{\"path\":\"" + path + "\"}");
    return server.send(server.multipart("/v1/configuration/assets/go-hosted/import", parts)
        .header("X-Nexus-Migration-Protocol-Version", "1"));
  }

  /**
   * Builds a module zip holding only go.mod under module@version/; the fixed entry time makes two
   * calls for the same version give identical bytes, which the byte comparison of the served zip
   * needs.
   */
  private static byte[] zip(final String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      ZipEntry entry = new ZipEntry("example.com/hello@" + version + "/go.mod");
      entry.setTime(1704164645000L);
      zip.putNextEntry(entry);
      zip.write("module example.com/hello\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  /**
   * Prefixes the repository path so callers pass only module paths.
   */
  private static HttpResponse<String> get(final String path) throws Exception {
    return server.send(server.request("/repository/go-hosted" + path));
  }
}

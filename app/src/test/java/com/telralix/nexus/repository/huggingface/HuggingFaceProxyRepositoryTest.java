/*
 * Runs a local HTTP server standing in for the hub, creates a proxy repository pointing at it, and
 * checks caching, header pass-through, refusals and the header reconcile task. The hub handler
 * records every requested path in fetched, and the first test counts those entries to show that a
 * repeated request is served without a second fetch. The hub must be started before the repository
 * is configured, because the remoteUrl is built from the hub's bound port. All tests share the one
 * proxy repository and its cached assets.
 */
package com.telralix.nexus.repository.huggingface;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.internal.ConfigurationData;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A HuggingFace proxy repository in the server as it starts, of a hub served on this machine: files and
 * revisions are fetched once and served with the hub's headers; a gated repository's refusal is passed on; the
 * header reconcile task puts headers missing on a blob back.
 */
class HuggingFaceProxyRepositoryTest
{
  /**
   * Body the hub returns for config.json, compared with what the proxy serves.
   */
  private static final String CONFIG = "{\"model_type\":\"tiny\"}";

  @TempDir
  static Path dataDir;

  private static HttpServer hub;

  /**
   * A CopyOnWriteArrayList because the hub's handler adds paths on the server's own thread while
   * the test thread reads the list.
   */
  private static final List<String> fetched = new CopyOnWriteArrayList<>();

  private static TestServer server;

  private static Repository proxy;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 binds a free port, read back later through getAddress when building the remoteUrl.
    hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    hub.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      fetched.add(path);
      byte[] body = new byte[0];
      // Any path the handler does not match gets 404 with an empty body.
      int status = 404;
      if (path.equals("/acme/tiny/resolve/main/config.json")) {
        exchange.getResponseHeaders().set("X-Repo-Commit", "c0ffee");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        body = CONFIG.getBytes(StandardCharsets.UTF_8);
        status = 200;
      }
      else if (path.equals("/api/models/acme/tiny/revision/main")) {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        body = "{\"id\":\"acme/tiny\",\"sha\":\"c0ffee\",\"siblings\":[{\"rfilename\":\"config.json\"}]}"
            .getBytes(StandardCharsets.UTF_8);
        status = 200;
      }
      else if (path.startsWith("/acme/gated/")) {
        // The gated path answers 401 with an error code header and no body; the test expects the
        // proxy to pass this status on.
        exchange.getResponseHeaders().set("X-Error-Code", "GatedRepo");
        status = 401;
      }
      // A length of -1 tells HttpExchange there is no body, whereas 0 would mean a chunked body of
      // unknown length.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    hub.start();

    server = TestServer.start(dataDir, false);
    ConfigurationData configuration = new ConfigurationData();
    configuration.setRepositoryName("hf");
    configuration.setRecipeName("huggingface-proxy");
    // Each level is copied into a HashMap because Map.of yields immutable maps. The negative cache
    // and auto-blocking are turned off, and content type validation is not strict.
    configuration.setAttributes(new HashMap<>(Map.of(
        "storage", new HashMap<>(Map.of("blobStoreName", "default", "strictContentTypeValidation", false)),
        "proxy", new HashMap<>(Map.of("remoteUrl", "http://127.0.0.1:" + hub.getAddress().getPort() + "/",
            "contentMaxAge", 1440, "metadataMaxAge", 1440)),
        "negativeCache", new HashMap<>(Map.of("enabled", false)),
        "httpclient", new HashMap<>(Map.of("blocked", false, "autoBlock", false)))));
    // Kept so the reconcile test can find the asset's blob through the repository's content facet.
    proxy = server.context().getBean(RepositoryManager.class).create(configuration);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    hub.stop(0);
  }

  @Test
  void aFileIsFetchedOnceAndServedWithTheHubsHeaders() throws Exception {
    // The first pass fetches from the hub and the second must come from the cache; both must carry
    // the hub's commit header.
    for (int i = 0; i < 2; i++) {
      HttpResponse<String> file = server.send(server.request("/repository/hf/acme/tiny/resolve/main/config.json"));
      assertEquals(200, file.statusCode());
      assertEquals(CONFIG, file.body());
      assertEquals("c0ffee", file.headers().firstValue("X-Repo-Commit").orElse(null));
    }
    // The hub saw exactly one request for config.json over both passes.
    assertEquals(1, fetched.stream().filter("/acme/tiny/resolve/main/config.json"::equals).count());

    HttpResponse<String> revision = server.send(server.request("/repository/hf/api/models/acme/tiny/revision/main"));
    assertEquals(200, revision.statusCode());
    // The revision JSON is served as the hub sent it, so its sha matches the commit header value.
    assertEquals("c0ffee", TestServer.MAPPER.readTree(revision.body()).get("sha").asText());
  }

  @Test
  void aGatedRepositorysRefusalIsPassedOn() throws Exception {
    assertEquals(401, server.send(server.request("/repository/hf/acme/gated/resolve/main/model.bin")).statusCode());
    // A path that does not fit the hub's layout is rejected with 400 by the proxy itself.
    assertEquals(400, server.send(server.request("/repository/hf/not/a/hub/path")).statusCode());
  }

  @Test
  void theReconcileTaskPutsMissingHeadersBackOnTheBlob() throws Exception {
    String path = "/acme/tiny/resolve/main/config.json";
    // Ensures the asset is cached whether or not another test fetched it first.
    assertEquals(200, server.send(server.request("/repository/hf" + path)).statusCode());
    BlobId blobId = proxy.facet(ContentFacet.class).assets().path(path).find().orElseThrow()
        .blob().orElseThrow().blobRef().getBlobId();
    BlobStore blobStore = server.context().getBean(BlobStoreManager.class).get("default");
    BlobAttributes attributes = blobStore.getBlobAttributes(blobId);
    // Hub response headers are stored on the blob under a huggingface. prefix; removing one and
    // saving the attributes mimics a blob that lacks it, which the next assertion confirms.
    attributes.getHeaders().remove("huggingface.X-Repo-Commit");
    blobStore.setBlobAttributes(blobId, attributes);
    assertFalse(blobStore.getBlobAttributes(blobId).getHeaders().containsKey("huggingface.X-Repo-Commit"));

    // runTask returns the task's final state; the task is limited to the hf repository.
    assertEquals(TaskState.OK, server.runTask("nexus.huggingface.headers.reconcile", "repositoryName", "hf"));
    assertEquals("c0ffee", blobStore.getBlobAttributes(blobId).getHeaders().get("huggingface.X-Repo-Commit"));
  }
}

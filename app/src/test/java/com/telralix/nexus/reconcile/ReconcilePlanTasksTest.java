/*
 * Runs the planning and execution tasks of blob store reconciliation on a server with its own data
 * directory in each test. The first test breaks a hosted repository in two ways and checks that
 * one plan holds one action per broken blob and that executing it marks plan and details executed.
 * The second fetches files through Hugging Face and Composer proxies backed by a local HTTP
 * server, deletes only their asset records, and checks that the plans recreate them. Helpers build
 * proxy configurations directly, serve fixed bodies and make a one-entry zip.
 */
package com.telralix.nexus.reconcile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStoreImpl;
import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.internal.ConfigurationData;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.WrappedContent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The "Repair - Data Repair Plan" task and the task executing its plans over the default file blob store of a Swift
 * hosted repository: one blob lost its asset, one asset lost its blob.
 */
class ReconcilePlanTasksTest
{
  /**
   * Not static, so each test gets a fresh directory and a fresh server.
   */
  @TempDir
  Path dataDir;

  @Test
  void plansRepairsOfTheStoreAndExecutesThem() throws Exception {
    try (TestServer server = TestServer.start(dataDir, false)) {
      // Created through the test server helper with the swift recipe.
      server.createHosted("swift", "swift-repair");
      // The upload goes to the package coordinates without an extension; 201 means an asset and
      // its blob were written.
      assertEquals(201, server.send(server.request("/repository/swift-repair/acme/kit/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip()))).statusCode());
      BlobStore store = server.context().getBean(BlobStoreManager.class).get("default");
      // The blob whose name header ends in .zip is the archive this upload wrote.
      Blob archive = store.getBlobIdStream().map(store::get)
          .filter(blob -> blob.getHeaders().get(BlobStore.BLOB_NAME_HEADER).endsWith(".zip"))
          .findFirst().orElseThrow();
      // Deleting the blob leaves its asset record pointing at nothing; "lost" is the reason passed
      // to the store.
      store.delete(archive.getId(), "lost");
      // A blob written straight into the store with name, repository and creator headers but no
      // asset record, so it is orphaned.
      Blob orphan = store.create(new ByteArrayInputStream(zip()), Map.of(
          BlobStore.BLOB_NAME_HEADER, "/acme/lost/1.0.0.zip",
          "Bucket.repo-name", "swift-repair",
          BlobStore.CONTENT_TYPE_HEADER, "application/zip",
          BlobStore.CREATED_BY_HEADER, "admin"));

      // With onlyNotify false the test expects a stored plan ready for execution.
      assertEquals(TaskState.OK, server.runTask("blobstore.planReconciliation",
          "repositoryName", "swift-repair", "onlyNotify", "false"));

      ReconcilePlanStoreImpl plans = server.context().getBean(ReconcilePlanStoreImpl.class);
      List<ReconcilePlanData> toExecute = plans.getPlansToExecute();
      assertEquals(1, toExecute.size());
      // The single plan must belong to the repository named in the task.
      assertEquals("swift-repair", toExecute.get(0).getRepository());
      int planId = toExecute.get(0).id();
      // Details still in PLANNED state, up to 10, keyed by blob id; toMap throws on a second
      // detail for the same blob, so a duplicate action also fails the test.
      Map<String, Action> actions = plans.browseDetails(planId, PlanState.PLANNED, 10).stream()
          .collect(Collectors.toMap(ReconcilePlanDetailsData::getBlobId, ReconcilePlanDetailsData::getAction));
      assertEquals(Map.of(archive.getId().asUniqueString(), Action.DELETE_RECORDS,
          orphan.getId().asUniqueString(), Action.RECREATE_RECORDS), actions);

      // The execution task takes no arguments and works on the stored plans.
      assertEquals(TaskState.OK, server.runTask("blobstore.executeReconciliationPlan"));

      assertEquals(PlanState.EXECUTED, plans.read(planId).orElseThrow().getState());
      // One executed detail per action, and the archive path answers 404 because its records were
      // deleted.
      assertEquals(2, plans.countDetails(planId, PlanState.EXECUTED));
      assertEquals(404, server.send(server.request("/repository/swift-repair/acme/kit/1.0.0.zip").GET()).statusCode());
    }
  }

  @Test
  void restoresTheAssetsOfBlobsWhoseRecordsWereRemoved() throws Exception {
    // Remote bound to loopback on a free port; it is started only after every context is
    // registered.
    HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String url = "http://127.0.0.1:" + remote.getAddress().getPort();
    // The Hugging Face proxy is given the URL with a trailing slash and asks for the file under
    // its resolve path.
    serve(remote, "/acme/tiny/resolve/main/config.json", "{\"model_type\":\"tiny\"}".getBytes(StandardCharsets.UTF_8));
    // packages.json names a metadata-url template, and the package JSON points its zip dist back
    // at this same server, so all Composer traffic stays local.
    serve(remote, "/packages.json", "{\"metadata-url\":\"/p2/%package%.json\"}".getBytes(StandardCharsets.UTF_8));
    serve(remote, "/p2/acme/lib.json", ("{\"packages\":{\"acme/lib\":[{\"name\":\"acme/lib\",\"version\":\"1.0.0\","
        + "\"dist\":{\"type\":\"zip\",\"url\":\"" + url + "/dist/lib.zip\"}}]}}").getBytes(StandardCharsets.UTF_8));
    serve(remote, "/dist/lib.zip", zip());
    remote.start();
    try (TestServer server = TestServer.start(dataDir, false)) {
      // Each proxy maps to the path, inside that repository, of the asset whose record is removed
      // below; the Composer zip is reached under a vendor/name/version path rather than the
      // remote's /dist path.
      Map<Repository, String> removed = Map.of(
          proxy(server, "hf", "huggingface-proxy", url + "/"), "/acme/tiny/resolve/main/config.json",
          proxy(server, "composer", "composer-proxy", url), "/acme/lib/1.0.0/acme-lib-1.0.0.zip");
      assertEquals(200, server.send(server.request("/repository/composer/p2/acme/lib.json")).statusCode());
      for (Map.Entry<Repository, String> entry : removed.entrySet()) {
        String path = "/repository/" + entry.getKey().getName() + entry.getValue();
        // The fetch must succeed so that the asset exists for the lookup that follows.
        assertEquals(200, server.send(server.request(path)).statusCode(), path);
        // Cast to the support class to reach the raw asset store; the fluent asset is unwrapped to
        // its data object for the asset id, and only the record is deleted, leaving the blob in
        // place.
        ContentFacetSupport facet = (ContentFacetSupport) entry.getKey().facet(ContentFacet.class);
        FluentAsset asset = facet.assets().path(entry.getValue()).find().orElseThrow();
        facet.stores().assets().deleteAsset(((AssetData) ((WrappedContent<?>) asset).unwrap()).getAssetId());
      }

      // Both repositories are passed in one comma-separated value.
      assertEquals(TaskState.OK, server.runTask("blobstore.planReconciliation",
          "repositoryName", "hf,composer", "onlyNotify", "false"));
      ReconcilePlanStoreImpl plans = server.context().getBean(ReconcilePlanStoreImpl.class);
      // Plans of both repositories are merged and keyed by path; a path planned twice would make
      // toMap throw.
      Map<String, Action> actions = plans.getPlansToExecute().stream()
          .flatMap(plan -> plans.browseDetails(plan.id(), PlanState.PLANNED, 10).stream())
          .collect(Collectors.toMap(ReconcilePlanDetailsData::getPath, ReconcilePlanDetailsData::getAction));
      assertEquals(Map.of("/acme/tiny/resolve/main/config.json", Action.RECREATE_RECORDS,
          "/acme/lib/1.0.0/acme-lib-1.0.0.zip", Action.RECREATE_RECORDS), actions);

      assertEquals(TaskState.OK, server.runTask("blobstore.executeReconciliationPlan"));

      // After execution each removed path is found again as an asset in its repository.
      removed.forEach((repository, path) ->
          assertTrue(repository.facet(ContentFacet.class).assets().path(path).find().isPresent(), path));
    }
    finally {
      // Stopped in finally so the remote's port is released even when an assertion fails.
      remote.stop(0);
    }
  }

  private static Repository proxy(final TestServer server, final String name, final String recipe,
                                  final String remoteUrl) throws Exception
  {
    // Builds the configuration by hand and creates the repository through the repository manager,
    // not REST; the attribute maps are mutable HashMaps, with negative cache and auto-blocking off
    // and both max ages at 1440.
    ConfigurationData configuration = new ConfigurationData();
    configuration.setRepositoryName(name);
    configuration.setRecipeName(recipe);
    configuration.setAttributes(new HashMap<>(Map.of(
        "storage", new HashMap<>(Map.of("blobStoreName", "default", "strictContentTypeValidation", false)),
        "proxy", new HashMap<>(Map.of("remoteUrl", remoteUrl, "contentMaxAge", 1440, "metadataMaxAge", 1440)),
        "negativeCache", new HashMap<>(Map.of("enabled", false)),
        "httpclient", new HashMap<>(Map.of("blocked", false, "autoBlock", false)))));
    return server.context().getBean(RepositoryManager.class).create(configuration);
  }

  private static void serve(final HttpServer remote, final String path, final byte[] body) {
    // The same byte array is answered with 200 on every request to this context.
    remote.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The zip stream is closed before the bytes are read, so its trailing directory is written
    // into them.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("Package.swift"));
      zip.write("// swift-tools-version:5.7\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

package com.telralix.nexus.reconcile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.reconcile.datastore.ReconcilePlanData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanDetailsData;
import com.telralix.nexus.reconcile.datastore.ReconcilePlanStoreImpl;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The "Repair - Data Repair Plan" task and the task executing its plans over the default file blob store of a Swift
 * hosted repository: one blob lost its asset, one asset lost its blob.
 */
class ReconcilePlanTasksTest
{
  @TempDir
  Path dataDir;

  @Test
  void plansRepairsOfTheStoreAndExecutesThem() throws Exception {
    try (TestServer server = TestServer.start(dataDir, false)) {
      server.createHosted("swift", "swift-repair");
      assertEquals(201, server.send(server.request("/repository/swift-repair/acme/kit/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(zip()))).statusCode());
      BlobStore store = server.context().getBean(BlobStoreManager.class).get("default");
      Blob archive = store.getBlobIdStream().map(store::get)
          .filter(blob -> blob.getHeaders().get(BlobStore.BLOB_NAME_HEADER).endsWith(".zip"))
          .findFirst().orElseThrow();
      store.delete(archive.getId(), "lost");
      Blob orphan = store.create(new ByteArrayInputStream(zip()), Map.of(
          BlobStore.BLOB_NAME_HEADER, "/acme/lost/1.0.0.zip",
          "Bucket.repo-name", "swift-repair",
          BlobStore.CONTENT_TYPE_HEADER, "application/zip",
          BlobStore.CREATED_BY_HEADER, "admin"));

      assertEquals(TaskState.OK, server.runTask("blobstore.planReconciliation",
          "repositoryName", "swift-repair", "onlyNotify", "false"));

      ReconcilePlanStoreImpl plans = server.context().getBean(ReconcilePlanStoreImpl.class);
      List<ReconcilePlanData> toExecute = plans.getPlansToExecute();
      assertEquals(1, toExecute.size());
      assertEquals("swift-repair", toExecute.get(0).getRepository());
      int planId = toExecute.get(0).id();
      Map<String, Action> actions = plans.browseDetails(planId, PlanState.PLANNED, 10).stream()
          .collect(Collectors.toMap(ReconcilePlanDetailsData::getBlobId, ReconcilePlanDetailsData::getAction));
      assertEquals(Map.of(archive.getId().asUniqueString(), Action.DELETE_RECORDS,
          orphan.getId().asUniqueString(), Action.RECREATE_RECORDS), actions);

      assertEquals(TaskState.OK, server.runTask("blobstore.executeReconciliationPlan"));

      assertEquals(PlanState.EXECUTED, plans.read(planId).orElseThrow().getState());
      assertEquals(2, plans.countDetails(planId, PlanState.EXECUTED));
      assertEquals(404, server.send(server.request("/repository/swift-repair/acme/kit/1.0.0.zip").GET()).statusCode());
    }
  }

  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("Package.swift"));
      zip.write("// swift-tools-version:5.7\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}

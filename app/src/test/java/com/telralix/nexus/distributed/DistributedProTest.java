/*
 * Starts one professional-edition node with the clustered data store, SQL cache and zero-downtime
 * upgrade flags set as system properties. Through beans of the application context it checks cache
 * entries kept in the data store, resource locks in distributed_cooperation, support zips written
 * to and downloaded from the blob store, and a cluster database upgrade. The flags are set before
 * start and cleared after close. The tests share the node and its database, and count() reads
 * tables directly over a connection from the data session supplier.
 */
package com.telralix.nexus.distributed;

import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import com.telralix.nexus.distributed.cache.SqlCacheManager;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;
import com.telralix.nexus.distributed.internal.upgrade.ClusterDatabaseUpgradeResult;
import com.telralix.nexus.distributed.supportzip.Status;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import com.telralix.nexus.distributed.supportzip.SupportZipManager;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.sonatype.nexus.common.cluster.ClusterCoordinationService;
import org.sonatype.nexus.common.cluster.ClusterCoordinationService.ClusterLock;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.upgrade.UpgradeService;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A node of the professional edition (put there by this test) clustered on the data store, with the SQL cache and
 * zero-downtime upgrades on.
 */
class DistributedProTest
{
  /**
   * Each flag is set to true before start and cleared after close.
   */
  private static final String[] SETTINGS = {
      "nexus.datastore.clustered.enabled", "nexus.datastore.sql.cache.enabled", "nexus.zero.downtime.enabled"};

  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static ApplicationContext context;

  @BeforeAll
  static void start() throws Exception {
    for (String setting : SETTINGS) {
      System.setProperty(setting, "true");
    }
    server = TestServer.start(dataDir, true);
    context = server.context();
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    for (String setting : SETTINGS) {
      System.clearProperty(setting);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void cacheEntriesAreKeptInTheDataStoreUntilTheyExpire() throws Exception {
    // The raw CacheManager bean is used with String keys and values, hence the unchecked
    // suppression. The instance check confirms that the SQL cache flag took effect.
    CacheManager<String, String> caches = context.getBean(CacheManager.class);
    assertInstanceOf(SqlCacheManager.class, caches);

    NexusCache<String, String> cache = caches.getCache("names", String.class, String.class,
        new javax.cache.expiry.Duration(TimeUnit.MINUTES, 5));
    cache.put("a", "alpha");
    cache.put("a", "alpha2");
    // another cache object of the name (as on another node) finds it
    assertEquals(Optional.of("alpha2"), caches.getCache("names", String.class, String.class,
        javax.cache.expiry.Duration.ETERNAL).get("a"));
    cache.remove("a");
    assertEquals(Optional.empty(), cache.get("a"));

    // A 1 ms expiry followed by a 20 ms sleep makes the entry stale before the get.
    NexusCache<String, String> shortLived = caches.getCache("short", String.class, String.class,
        new javax.cache.expiry.Duration(TimeUnit.MILLISECONDS, 1));
    shortLived.put("b", "beta");
    Thread.sleep(20);
    assertEquals(Optional.empty(), shortLived.get("b"));
    CacheStore store = context.getBean(CacheStore.class);
    // get already hides the expired entry, but removeStale is what deletes its row, which the
    // count of rows for short confirms.
    store.removeStale();
    assertEquals(0, count("SELECT COUNT(*) FROM distributed_cache WHERE name = 'short'"));
  }

  @Test
  void aResourceLockIsHeldByOneNodeAtATime() throws Exception {
    ClusterCoordinationService coordination = context.getBean(ClusterCoordinationService.class);
    String nodeId = context.getBean(NodeAccess.class).getId();

    // The lock is held for one minute, with this node as its owner.
    ClusterLock lock = coordination.acquireResourceLock("repository-a", Duration.ofMinutes(1));
    assertTrue(lock.isAcquired());
    assertEquals(nodeId, lock.getOwnerNodeId());

    // A row for repository-b, owned by another node and expiring in an hour, is inserted directly
    // as if a second node held that lock.
    try (Connection connection = context.getBean(DataSessionSupplier.class).openConnection("nexus");
         PreparedStatement insert = connection.prepareStatement(
             "INSERT INTO distributed_cooperation (cooperation_key, node_id, expires) VALUES (?, ?, ?)")) {
      insert.setString(1, "repository-b");
      insert.setString(2, "other-node");
      insert.setObject(3, OffsetDateTime.now().plusHours(1));
      insert.executeUpdate();
    }
    ClusterLock refused = coordination.acquireResourceLock("repository-b", Duration.ofMinutes(1));
    // The refused lock still reports who owns it.
    assertFalse(refused.isAcquired());
    assertEquals("other-node", refused.getOwnerNodeId());

    // Release deletes the row instead of marking it, so the count drops to zero.
    coordination.releaseResourceLock("repository-a");
    assertEquals(0, count("SELECT COUNT(*) FROM distributed_cooperation WHERE cooperation_key = 'repository-a'"));
  }

  @Test
  void aNodeMakesItsSupportZipIntoTheBlobStore() throws Exception {
    SupportZipManager supportZips = context.getBean(SupportZipManager.class);
    String nodeId = context.getBean(NodeAccess.class).getId();
    SupportZipGeneratorRequest request = new SupportZipGeneratorRequest();
    request.setHostname("localhost");
    request.setSystemInformation(true);

    // Generation answers CREATING at once, and the read that follows sees COMPLETED.
    assertEquals(Status.CREATING, supportZips.generateNodeSupportZip(nodeId, request).getStatus());

    SupportZipInfoData made = supportZips.getNodeSupportZipData(nodeId).orElseThrow();
    assertEquals(Status.COMPLETED, made.getStatus());
    String ticket = context.getBean(AuthTicketService.class).createTicket();
    // The download needs a ticket from AuthTicketService. The first zip entry is the system
    // information file asked for by setSystemInformation(true).
    DownloadService.Download download = context.getBean(DownloadService.class).get(made.getBlobRef(), ticket);
    try (InputStream bytes = download.getBytes(); ZipInputStream zip = new ZipInputStream(bytes)) {
      assertEquals("info/sysinfo.properties", zip.getNextEntry().getName());
    }

    supportZips.clearSupportZipInfoHistory(nodeId);
    assertEquals(Optional.empty(), supportZips.getNodeSupportZipData(nodeId));

    // a node that sends no heartbeats is marked unavailable instead of staying in creation
    supportZips.generateNodeSupportZip("stopped-node", request);
    assertEquals(Status.NODE_UNAVAILABLE, supportZips.getNodeSupportZipData("stopped-node").orElseThrow().getStatus());
    // Clearing the history leaves no record of stopped-node for later tests.
    supportZips.clearSupportZipInfoHistory("stopped-node");
  }

  @Test
  void anUpgradeRunsOnceAllNodesAnswerAtTheSameVersion() throws Exception {
    UpgradeService upgrade = context.getBean(UpgradeService.class);
    UpgradeManager manager = context.getBean(UpgradeManager.class);
    // the node migrated the data store at start
    assertEquals(manager.getMaxMigrationVersion(), manager.getCurrentVersion());
    assertFalse(upgrade.requiresMigration());

    // initiate starts the upgrade in the background. The loop polls every 50 ms, up to 200 times
    // (about 10 seconds), until a result appears.
    upgrade.initiate("admin");
    for (int i = 0; i < 200 && upgrade.getClusterDatabaseUpgradeResult().isEmpty(); i++) {
      Thread.sleep(50);
    }

    // orElseThrow fails the test if no result came within that time, and the result message
    // explains any failure.
    ClusterDatabaseUpgradeResult result = (ClusterDatabaseUpgradeResult) upgrade.getClusterDatabaseUpgradeResult()
        .orElseThrow();
    assertTrue(result.isSuccessful(), result.getMessage());
    // clearResult(false) returns true once the result is removed, after which no result is
    // reported.
    assertTrue(upgrade.clearResult(false));
    assertEquals(Optional.empty(), upgrade.getClusterDatabaseUpgradeResult());
  }

  /**
   * Runs a query with one value, such as COUNT(*), and returns the first column of its first row.
   */
  private static int count(final String sql) throws Exception {
    try (Connection connection = context.getBean(DataSessionSupplier.class).openConnection("nexus");
         var rows = connection.createStatement().executeQuery(sql)) {
      rows.next();
      return rows.getInt(1);
    }
  }
}

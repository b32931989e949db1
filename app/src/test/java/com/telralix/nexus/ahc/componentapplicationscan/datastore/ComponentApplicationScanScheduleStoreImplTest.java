/*
 * Runs the schedule store's operations against one server shared by every test in the class,
 * started once before them and closed after. Schedules are keyed by repository id, namespace, name
 * and version. The tests save a schedule, move it from waiting to being processed and delete it.
 * They also delete schedules by age and check that a null key part is refused.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.nio.file.Path;
import java.util.Date;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The schedules of component application scans, in the store the server (community edition) makes.
 */
class ComponentApplicationScanScheduleStoreImplTest
{
  private static final EntityId REPOSITORY = new DetachedEntityId("repo-1");

  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static ComponentApplicationScanScheduleStore store;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
    store = server.context().getBean(ComponentApplicationScanScheduleStore.class);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void aScheduleWaitsIsStartedAndDeleted() {
    // A time one minute in the past, so it is the waiting schedule with the oldest time.
    Date scheduled = new Date(System.currentTimeMillis() - 60_000);
    store.maybeSaveComponentApplicationScanSchedule(REPOSITORY, "org.example", "lib", "1.0", scheduled, null);
    // Saving the same key again keeps the first schedule: only one stays waiting, and it keeps the
    // earlier time.
    store.maybeSaveComponentApplicationScanSchedule(REPOSITORY, "org.example", "lib", "1.0", new Date(), null);

    assertEquals(1, store.countToBeProcessed());
    assertEquals(scheduled, store.findToBeProcessedByOldestScanScheduledTime().get(0).getScanScheduledTime());

    // Updating with the scheduled time and a second date moves the schedule from the waiting count
    // to the being-processed count.
    store.updateByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "org.example", "lib", "1.0", scheduled,
        new Date());
    assertEquals(0, store.countToBeProcessed());
    assertEquals(1, store.countBeingProcessed());
    assertEquals(REPOSITORY, store.findByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "org.example", "lib",
        "1.0").orElseThrow().getRepositoryId());

    store.deleteByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "org.example", "lib", "1.0");
    assertTrue(store.findByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "org.example", "lib", "1.0")
        .isEmpty());
  }

  @Test
  void oldSchedulesAreDeleted() {
    // The schedule at epoch zero is past the age limit given below, while the one saved now is
    // not.
    store.maybeSaveComponentApplicationScanSchedule(REPOSITORY, "", "old", "1", new Date(0), null);
    store.maybeSaveComponentApplicationScanSchedule(REPOSITORY, "", "new", "1", new Date(), null);

    store.deleteByScanScheduledTimeOlderThan(3600);

    assertTrue(store.findByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "", "old", "1").isEmpty());
    assertTrue(store.findByRepositoryIdAndNamespaceAndNameAndVersion(REPOSITORY, "", "new", "1").isPresent());
  }

  @Test
  void aKeyPartIsRequired() {
    // A null namespace is rejected with a NullPointerException.
    assertThrows(NullPointerException.class,
        () -> store.maybeSaveComponentApplicationScanSchedule(REPOSITORY, null, "lib", "1.0", new Date(), null));
  }
}

/*
 * Checks two waiting rules of ReadWriteApiAccessController with real clocks and threads. It covers
 * the spacing between modifying requests of one client and the timeout when a second request meets
 * an unreleased holder.
 */
package com.telralix.nexus.scm.api.access.control;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReadWriteApiAccessControllerTest
{
  @Test
  void modifyingRequestsOfOneClientAreSpacedOut() {
    ReadWriteApiAccessController controller = new ReadWriteApiAccessController(200);
    controller.acquireApi("spaced", 1000, true, 0);
    controller.releaseApi("spaced", true);

    long start = System.nanoTime();
    controller.acquireApi("spaced", 1000, true, 100);
    long waitedMillis = (System.nanoTime() - start) / 1_000_000;
    controller.releaseApi("spaced", true);

    // Only the second acquire is timed, right after a release, so the wait of 250 ms or more comes
    // from the controller.
    assertTrue(waitedMillis >= 250, "waited " + waitedMillis + " ms");
  }

  @Test
  void anotherRequestWaitsForTheHolderUntilItsTimeout() {
    ReadWriteApiAccessController controller = new ReadWriteApiAccessController(0);
    controller.acquireApi("busy", 1000, false, 0);

    // runAsync moves the acquire to another thread, so join wraps its timeout in a
    // CompletionException. The first holder is never released.
    CompletionException e = assertThrows(CompletionException.class,
        () -> CompletableFuture.runAsync(() -> controller.acquireApi("busy", 100, true, 0)).join());

    assertInstanceOf(ExclusiveAccessRequestTimeoutException.class, e.getCause());
  }
}

/*
 * Runs IQ Server connection checks for repositories on a fixed-size thread pool that exists only
 * while the service is started. If no pool is available, or the pool refuses the task, the check
 * runs on the caller's thread instead. doStart builds the pool through createExecutor, and doStop
 * drains it and clears the shared volatile field that verifyAsync reads. Each scheduled future is
 * held in a concurrent set until it completes, so waitForAllVerifications can block on the checks
 * in flight when it is called. Exceptions thrown by a check are logged at debug and never fail the
 * returned future.
 */
package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.IQErrorManager;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

/**
 * Service for asynchronously verifying IQ Server connections for Firewall evaluations.
 * This service manages a thread pool with a configurable maximum number of concurrent
 * verifications.
 */
@Component
@ManagedLifecycle(phase = SERVICES)
@ConditionalOnEdition(community = true, pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.firewall.maxConcurrentVerifications")
public class FirewallVerificationService extends StateGuardLifecycleSupport {

  /**
   * Pool size, fixed at construction. The constructor rejects zero and negative values, and the
   * property default is 10.
   */
  private final int maxConcurrentVerifications;
  /**
   * Volatile so that callers of verifyAsync see the pool assigned in doStart and the null assigned
   * in doStop without locking. It is null before start and after stop.
   */
  private volatile ExecutorService executor;
  /**
   * A concurrent key set, because callers of verifyAsync add futures while pool threads remove
   * them on completion, and waitForAllVerifications may copy the set at the same moment.
   */
  private final Set<CompletableFuture<Void>> pendingVerifications = ConcurrentHashMap.newKeySet();

  @Autowired
  public FirewallVerificationService(
      @Value("${nexus.firewall.maxConcurrentVerifications:10}")
      final int maxConcurrentVerifications)
  {
    // Executors.newFixedThreadPool would reject a non-positive size only later, in doStart.
    // Checking here reports the problem at construction, with the property name in the message.
    checkArgument(maxConcurrentVerifications > 0, "nexus.firewall.maxConcurrentVerifications must be greater than 0");
    this.maxConcurrentVerifications = maxConcurrentVerifications;
  }

  @Override
  protected void doStart() {
    log.info("Starting Firewall verification service with {} concurrent threads", maxConcurrentVerifications);

    executor = createExecutor();
  }

  /**
   * Protected, so a subclass can supply its own executor. The threads are created by
   * NexusThreadFactory under the "firewall-verification" name.
   */
  protected ExecutorService createExecutor() {
    return NexusExecutorService.forCurrentSubject(
        Executors.newFixedThreadPool(
            maxConcurrentVerifications,
            new NexusThreadFactory("firewall-verification", "firewall")
        )
    );
  }

  @Override
  protected void doStop() throws InterruptedException {
    log.info("Stopping Firewall verification service");

    // Guards against a stop with no successful start, when no pool was ever assigned.
    if (executor != null) {
      // Lets queued and running checks finish. After 10 seconds, shutdownNow interrupts running
      // checks and discards queued ones.
      executor.shutdown();
      if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
        log.warn("Firewall verification executor did not terminate in allotted time");
        executor.shutdownNow();
      }
      // Once the field is cleared, later verifyAsync calls take the synchronous path.
      executor = null;
    }
  }

  /**
   * Asynchronously verify IQ connection for a repository.
   *
   * @param repositoryName     the repository name
   * @param iqErrorManager     the IQErrorManager instance to use for verification
   * @return a CompletableFuture that completes when verification is done
   */
  public CompletableFuture<Void> verifyAsync(final String repositoryName, final IQErrorManager iqErrorManager) {
    checkNotNull(repositoryName, "repositoryName cannot be null");
    checkNotNull(iqErrorManager, "iqErrorManager cannot be null");

    // Reads the volatile field once, so the null check and the submission below use the same pool
    // even if doStop clears the field in between.
    ExecutorService current = executor;
    // Both tests are needed: the field can still hold a pool after the lifecycle state has left
    // started, for example while doStop waits for termination.
    if (current == null || !isStarted()) {
      log.debug("Executor not available for repository {}, performing synchronous verification", repositoryName);
      return verifySynchronously(repositoryName, iqErrorManager);
    }

    log.debug("Scheduling async IQ connection verification for repository: {}", repositoryName);
    CompletableFuture<Void> future;
    try {
      // The inner catch makes the future complete normally when a check throws an Exception, so
      // callers cannot learn the outcome from the future.
      future = CompletableFuture.runAsync(() -> {
      try {
        log.debug("Starting async IQ connection verification for repository: {}", repositoryName);
        iqErrorManager.verifyConnection(repositoryName);
        log.debug("Completed async IQ connection verification for repository: {}", repositoryName);
      } catch (Exception e) {
        log.debug("Async IQ connection verification failed for repository: {}", repositoryName, e);
      }
      }, current);
    } catch (RejectedExecutionException e) {
      // Reached when the pool was shut down after the checks above but before submission. The
      // check then runs inline, just as when no pool is available.
      log.debug("Executor rejected verification for repository {}, performing synchronous verification", repositoryName);
      return verifySynchronously(repositoryName, iqErrorManager);
    }

    // Track the future and remove it when complete
    pendingVerifications.add(future);
    // Removes the entry on success or failure. If the future has already completed, whenComplete
    // runs at once on this thread, so adding before registering leaves no stale entry.
    future.whenComplete((result, error) -> pendingVerifications.remove(future));

    return future;
  }

  /**
   * Returns an already-completed future, so both paths look the same to callers. By the time this
   * returns, the check has finished or its exception has been logged.
   */
  private CompletableFuture<Void> verifySynchronously(final String repositoryName, final IQErrorManager iqErrorManager) {
    try {
      iqErrorManager.verifyConnection(repositoryName);
    } catch (Exception e) {
      log.debug("Synchronous IQ connection verification failed for repository: {}", repositoryName, e);
    }
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Waits for all pending IQ Server verifications to complete.
   */
  public void waitForAllVerifications() {
    // Fast path only. Other threads can add or remove entries right after this test.
    if (pendingVerifications.isEmpty()) {
      log.debug("No pending IQ Server verifications to wait for");
      return;
    }

    // A snapshot for logging. The set can change before toArray below, so the array may hold a
    // different number of futures.
    int count = pendingVerifications.size();
    log.info("Waiting for {} pending IQ Server verification(s) to complete", count);

    // allOf completes when every future in the snapshot does. Futures added after the copy are not
    // waited for, and an empty array yields an already-completed future.
    CompletableFuture<Void> allFutures = CompletableFuture.allOf(
        pendingVerifications.toArray(new CompletableFuture[0])
    );

    try {
      // On timeout the checks keep running; this method just stops waiting.
      allFutures.get(5, TimeUnit.MINUTES);
      log.info("All {} IQ Server verification(s) completed successfully", count);
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which get cleared, so that callers can still observe it.
      Thread.currentThread().interrupt();
      log.warn("Interrupted waiting for IQ Server verifications to complete: {}", e.getMessage(), e);
    } catch (Exception e) {
      // Covers the TimeoutException raised after five minutes, among others. The method then
      // returns without waiting any further.
      log.warn("Timeout or error waiting for IQ Server verifications to complete: {}", e.getMessage(), e);
    }
  }
}

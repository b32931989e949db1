package com.telralix.nexus.repository.move.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.thread.NexusExecutorService;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The pool exists only between doStart and doStop. Outside that window, executor is null and
 * moveBlobIds throws NullPointerException.
 */
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Component
@ConditionalOnEdition(pro=true)
public class MoveBlobService
    extends StateGuardLifecycleSupport
{
  private final BlobStoreManager blobStoreManager;

  private int maxConcurrentRequests;

  private ExecutorService executor;

  /**
   * Number of blobs per page, used to compute the overall progress count.
   */
  public static final int PAGE_SIZE = 16;

  @Inject
  public MoveBlobService(
      final BlobStoreManager blobStoreManager,
      @Value("${nexus.repository.move.maxConcurrentRequests:10}") final int maxConcurrentRequests)
  {
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.maxConcurrentRequests = maxConcurrentRequests;
  }

  /**
   * Returns only the blobs that were moved, so the result can be shorter than blobIds. Skipped,
   * failed and unreadable results are dropped.
   */
  protected List<Blob> moveBlobIds(String sourceBlobStore, String targetBlobStore,
                                   final List<BlobId> blobIds, final String taskName, final long totalAssets,
                                   final int currentPage, final boolean quiet)
  {
    final BlobStore source = blobStoreManager.get(sourceBlobStore);
    final BlobStore target = blobStoreManager.get(targetBlobStore);
    // Counts only successful moves in this call. Progress is PAGE_SIZE * currentPage + processed.
    // For example, page 3 with 5 moved logs 53 of totalAssets. This assumes every earlier page
    // held PAGE_SIZE blobs.
    AtomicInteger processed = new AtomicInteger(0);
    // Schedule a move task for each blobId
    List<Future<Blob>> futures = blobIds.stream()
        .map(blobId -> (Callable<Blob>) () -> {
          log.debug(TaskLoggingMarkers.TASK_LOG_ONLY, "Attempting to move blob {} from {} to {}", blobId,
              sourceBlobStore, targetBlobStore);
          try {
            // In quiet mode a blob already absent from the source is skipped without an attempt or
            // a failure log.
            if (quiet && !source.exists(blobId)) {
              return null;
            }
            return blobStoreManager.moveBlob(blobId, source, target);
          }
          catch (Exception ex) {
            // A failure is logged and turned into null, so one bad blob does not stop the rest of
            // the page.
            log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Failed to move blob with id: {}", blobId, ex);
          }
          return null;
        })
        .map(executor::submit)
        .collect(Collectors.toList());

    // Process all outputs from the scheduled tasks, filtering out the failed results
    return futures.stream()
        .map(future -> {
          try {
            // Blocks until this blob is done. Results are read in submission order, so progress
            // numbers follow list order, not completion order.
            Blob movedBlob = future.get();
            if (movedBlob != null) {
              log.info(TaskLoggingMarkers.TASK_LOG_ONLY,
                  "Change Repo Blob Store task {} moved {} to the new blob store {} ({} of {})",
                  taskName, movedBlob.getId(), targetBlobStore,
                  PAGE_SIZE * currentPage + processed.incrementAndGet(), totalAssets);
            }
            return movedBlob;
          }
          catch (InterruptedException | ExecutionException e) {
            log.info(TaskLoggingMarkers.TASK_LOG_ONLY,
                "An error occurred while trying to obtain the result of a move blob call.");
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }


  @Override
  protected void doStart() {
    // A fixed thread pool bounds the number of concurrent moves
    executor = NexusExecutorService.forCurrentSubject(Executors.newFixedThreadPool(
        maxConcurrentRequests,
        new NexusThreadFactory("change-blobstore-moves", "change-blob-moves"))
    );
  }

  @Override
  protected void doStop() throws InterruptedException {
    executor.shutdown();
    // shutdown lets queued moves finish. After 10 seconds the reference is dropped even if tasks
    // are still running.
    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
      log.warn("Failed to terminate thread pool in allotted time");
    }
    this.executor = null;
  }
}

/*
 * Empties one member of a blob store group into the group's other writable members, then drops it
 * from the group configuration. execute checks recovery mode and passes a typed configuration to
 * process, which rejects conflicting repository moves, marks the member read-only and calls
 * processBlobs. processBlobs reads the member's blob ids in chunks and runs the consumer from
 * getBlobIdConsumer on each id in parallel on this instance's own ForkJoinPool. The consumer moves
 * the blob, then either repoints its asset_blob record or records where a soft-deleted blob
 * landed; those targets gather in a shared concurrent map that is flushed after every chunk.
 * cancel shuts the pool down, which reaches process as a TaskInterruptedException, and restores
 * the member's writable flag.
 */
package com.telralix.nexus.self.hosted.blobstore.group.tasks;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.MDC;
import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.blobstore.BlobSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobInputStreamException;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobMoveService;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupConfigurationHelper;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupService;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.CancelableByRecoveryMode;
import org.sonatype.nexus.scheduling.RecoveryModeService;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.sonatype.nexus.thread.NexusForkJoinPoolFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

/**
 * Moves all blobs stored on the selected member of a blob store group to the other writable members
 * of that group.
 *
 * When this is complete, the member is removed from the group configuration.
 *
 * While blobs are moved the member is read-only; if the task is canceled, its writable state is reset to true.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Scope("prototype")
public class BlobStoreGroupMemberRemovalTask
    extends TaskSupport
    implements CancelableByRecoveryMode
{
  @SuppressWarnings("unused")
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Run blob store group member removal task")
    String message();
  }

  /**
   * Pairs a found asset blob row with the store that returned it, so the new reference is written
   * back through that same store.
   */
  private record AssetBlobMatch(AssetBlobStore<?> store, AssetBlobData data) {
    /**
     * Sets the new reference on the in-memory data first, because store.updateBlobRef persists
     * whatever the data object holds.
     */
    void updateBlobRef(final BlobRef newBlobRef) {
      data.setBlobRef(newBlobRef);
      store.updateBlobRef(data);
    }
  }

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * Throttles the per-blob progress lines written from worker threads; its getElapsed value also
   * appears in the final summary line.
   */
  private final ProgressLogIntervalHelper intervalLogger;

  private final BlobStoreManager manager;

  /**
   * A pool is built per instance and is shut down at the end of process or by cancel. After that,
   * submit is rejected, so one instance can run process only once.
   */
  private final ForkJoinPool forkJoinPool;

  private final BlobStoreGroupService blobStoreGroupService;

  private final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore;

  private final TaskUtils taskUtils;

  private final RecoveryModeService recoveryModeService;

  private final SoftDeletedBlobMoveService softDeletedBlobMoveService;

  /**
   * Built from the injected list; only its values are used, by findAssetBlob, to search every
   * format's asset blob store.
   */
  private final Map<String, FormatStoreManager> formatStoreManagers;

  @Inject
  public BlobStoreGroupMemberRemovalTask(
      final BlobStoreManager manager,
      final BlobStoreGroupService blobStoreGroupService,
      final ChangeRepositoryBlobStoreStore changeRepositoryBlobStoreStore,
      final TaskUtils taskUtils,
      final RecoveryModeService recoveryModeService,
      final SoftDeletedBlobMoveService softDeletedBlobMoveService,
      final List<FormatStoreManager> formatStoreManagersList)
  {
    this.manager = checkNotNull(manager);
    this.taskUtils = checkNotNull(taskUtils);
    this.intervalLogger = new ProgressLogIntervalHelper(log, 15);
    this.forkJoinPool = NexusForkJoinPoolFactory.createForkJoinPool("blob-store-group-removal-");
    this.blobStoreGroupService = checkNotNull(blobStoreGroupService);
    this.changeRepositoryBlobStoreStore = checkNotNull(changeRepositoryBlobStoreStore);
    this.recoveryModeService = checkNotNull(recoveryModeService);
    this.softDeletedBlobMoveService = checkNotNull(softDeletedBlobMoveService);
    this.formatStoreManagers = QualifierUtil.buildQualifierBeanMap(checkNotNull(formatStoreManagersList));
  }

  /**
   * Maximum number of blob ids taken per pass in processBlobs; a pass that returns exactly this
   * many means another pass is needed.
   */
  private static int chunkSize = 128;

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  public Object execute() throws Exception {
    // Runs before any configuration is read, so nothing is changed on the blob stores while
    // recovery mode is on.
    recoveryModeService.ensureNotInRecoveryMode(getName());

    try {
      process(new BlobStoreGroupMemberRemovalTaskConfiguration(taskConfiguration()));
    }
    catch (Exception e) {
      // Logged only to the task log and then rethrown unchanged, so the scheduler still sees the
      // original failure.
      log.debug(TASK_LOG_ONLY, "unexpected error executing task : {}", e.getMessage());
      throw e;
    }
    return null;
  }

  private void process(final BlobStoreGroupMemberRemovalTaskConfiguration configuration)
      throws Exception
  {
    String groupName = configuration.getFromGroup();
    String memberToRemove = configuration.getMemberToRemove();
    log.debug(TASK_LOG_ONLY, "deleting member {} from group {}", memberToRemove, groupName);
    // Refuses to start while a "repository.move" task has either the member or the group as its
    // initial or target blob store.
    taskUtils.checkForConflictingTasks(getId(), getName(), Arrays.asList("repository.move"), ImmutableMap.of(
        "moveInitialBlobstore", Arrays.asList(memberToRemove, groupName),
        "moveTargetBlobstore", Arrays.asList(memberToRemove, groupName)));
    // Also rejects the run while any repository move record names the member as its blob store. A
    // null result and an empty list are both treated as none.
    List<ChangeRepositoryBlobStoreConfiguration> movingRepositories =
        changeRepositoryBlobStoreStore.findByBlobStoreName(memberToRemove);
    if (movingRepositories != null && !movingRepositories.isEmpty()) {
      String names = movingRepositories.stream().map(ChangeRepositoryBlobStoreConfiguration::getName)
          .collect(Collectors.joining(", "));
      throw new IllegalStateException("Cannot start task '" + getName()
          + "' as there is at least one repository being moved (" + names
          + ") that is related to blobstore '"
          + memberToRemove + "'. Please restart this task once the other(s) complete.");
    }
    if (!blobStoreGroupService.isEnabled()) {
      throw new IllegalStateException("Blob store groups are not enabled");
    }
    // Both lookups must be non-null; checkNotNull fails fast on an unknown name before any state
    // is changed.
    BlobStore group = checkNotNull(manager.get(groupName));
    BlobStore src = checkNotNull(manager.get(memberToRemove));
    checkArgument(group instanceof BlobStoreGroup,
        String.format("'%s' must be a Blob Store Group.", groupName));
    List<BlobStore> members = ((BlobStoreGroup) group).getMembers();
    // Counts writable members other than the one being removed. For example, in a group [a, b, c],
    // removing a with b read-only and c writable gives 1, which passes; with c also read-only it
    // gives 0 and the task stops.
    long availableCount = members.stream()
        .filter(blobStore -> !blobStore.getBlobStoreConfiguration().getName().equals(memberToRemove))
        .filter(BlobStore::isWritable)
        .count();
    checkArgument(availableCount > 0,  "One or more other blob store member must be available in the group.");
    checkArgument(members.contains(src),
        String.format("'%s' must be a member of group '%s'.", memberToRemove, groupName));

    // mark source as read-only to avoid new deletes/writes to old location
    setSourceWritable(src, false);

    // Read after the member is made read-only. It is only the denominator in progress logs;
    // processed counts blobs actually moved and can end above or below it.
    long initialBlobCount = src.getMetrics().getBlobCount();
    log.debug(TASK_LOG_ONLY, "found {} blobs on member {} , moving blobs...", initialBlobCount, memberToRemove);

    AtomicLong processed = new AtomicLong(0);
    // Written by worker threads in parallel, hence the concurrent map; processBlobs empties it
    // after each chunk.
    Map<BlobId, String> movedBlobTargets = new ConcurrentHashMap<>();

    Consumer<BlobId> blobIdConsumer =
        getBlobIdConsumer(src, memberToRemove, groupName, (BlobStoreGroup) group, processed, initialBlobCount,
            movedBlobTargets);

    try {
      processBlobs(src, blobIdConsumer, movedBlobTargets, memberToRemove);
      log.info(TASK_LOG_ONLY, "Finished blobs transfer, Elapsed time: {}, Total processed: {}/{}",
          intervalLogger.getElapsed(), processed.get(), initialBlobCount);
    }
    catch (CancellationException | RejectedExecutionException e) {
      // Thrown by the chunk's get() or by submit() once cancel() has called shutdownNow() on the pool.
      log.info("Tasks execution pool has been cancelled. isCanceled: {}", isCanceled(), e);
      // Converts the pool failure into an interruption and reports whether cancel was the cause.
      // The member is left in the group.
      throw new TaskInterruptedException("Task has been interrupted", isCanceled());
    }
    catch (ExecutionException e) {
      log.error("Member removal task did not complete successfully", e);
      throw e;
    }
    finally {
      // The pool is shut down on every exit path, so its worker threads do not outlive the task.
      if (!forkJoinPool.isShutdown()) {
        forkJoinPool.shutdown();
      }
    }

    // if the task was canceled in the middle of moving blobs, don't delete the blob group member, just exit here
    if (isCanceled()) {
      // The member is kept in the group; cancel has already tried to set it writable again.
      throw new TaskInterruptedException("Task has been interrupted", isCanceled());
    }

    // remove the retiring member from the group
    removeMemberFromGroup(memberToRemove, group);

    // re-enable writable on source
    setSourceWritable(src, true);
  }

  private Consumer<BlobId> getBlobIdConsumer(
      final BlobStore src,
      final String memberToRemove,
      final String groupName,
      final BlobStoreGroup group,
      final AtomicLong processed,
      final long initialBlobCount,
      final Map<BlobId, String> movedBlobTargets)
  {
    // Runs on pool worker threads, one call per blob id, so everything it touches besides its
    // arguments must tolerate concurrent calls.
    return blobId -> {
      try {
        // Skips ids that disappeared between listing and processing, and does not count them in
        // processed.
        if (manager.existBlobFile(blobId, src)) {
          log.debug(TASK_LOG_ONLY, "moving blobId {} from {} to {}",
              blobId, memberToRemove, groupName);
          // The group is the move target, so the group picks which member receives the blob; the
          // cached location for the id is dropped right after because the blob no longer lives on
          // the source.
          Blob movedBlob = manager.moveBlob(blobId, src, group);
          group.invalidateCachedLocation(blobId);
          updateMovedBlobReferences(movedBlob, blobId, group, movedBlobTargets);
          intervalLogger.info("Elapsed time: {}, Total processed {}/{}",
              intervalLogger.getElapsed(), processed.incrementAndGet(), initialBlobCount);
        }
        else {
          log.debug(TASK_LOG_ONLY, "blobId {} from {} to {} no longer exist or it was moved now.",
              blobId, memberToRemove, groupName);
        }
      }
      catch (BlobInputStreamException e) {
        // An unreadable blob is deleted from the source, with the exception message as the reason,
        // and the exception is not rethrown, so the rest of the chunk keeps going.
        src.delete(e.getBlobId(), e.getMessage());
        log.debug(TASK_LOG_ONLY, "Failure moving blobId {} , error : {}",
            blobId, e.getMessage());
        log.warn(e.getMessage());
      }
    };
  }

  private void updateMovedBlobReferences(
      Blob movedBlob,
      BlobId originalBlobId,
      BlobStoreGroup group,
      Map<BlobId, String> movedBlobTargets)
  {
    // A moved blob counts as soft-deleted only when it is a BlobSupport reporting stale. Those
    // blobs get no asset_blob update; only their new owner is recorded.
    boolean isSoftDeleted = movedBlob instanceof BlobSupport bs && bs.isStale();
    if (isSoftDeleted) {
      trackSoftDeletedBlobTarget(movedBlob, group, movedBlobTargets);
    }
    else if (originalBlobId.getBlobCreatedRef() != null) {
      String groupName = group.getBlobStoreConfiguration().getName();
      updateAssetBlobReference(groupName, originalBlobId, movedBlob);
    }
  }

  private void trackSoftDeletedBlobTarget(Blob movedBlob, BlobStoreGroup group, Map<BlobId, String> movedBlobTargets) {
    // For soft-delete markers, find the member that actually owns this blob after the move
    Optional<String> actualTarget = group.getMembers().stream()
        .filter(member -> member.isOwner(movedBlob))
        .map(member -> member.getBlobStoreConfiguration().getName())
        .findFirst();

    // Takes the first member whose isOwner accepts the moved blob. If none does, nothing is
    // recorded and its soft-delete record is not updated.
    if (actualTarget.isPresent()) {
      movedBlobTargets.put(movedBlob.getId(), actualTarget.get());
    }
    else {
      log.warn(TASK_LOG_ONLY, "Could not determine target blob store for soft deleted moved blob {}", movedBlob.getId());
    }
  }

  private void updateAssetBlobReference(String groupName, BlobId originalBlobId, Blob movedBlob) {
    // Both references carry the group name rather than a member name and no node, so only the blob
    // id part differs between the old and the new reference.
    BlobRef oldBlobRef = new BlobRef(null, groupName, originalBlobId.asUniqueString(), originalBlobId.getBlobCreatedRef());
    BlobId newBlobId = movedBlob.getId();
    BlobRef newBlobRef = new BlobRef(null, groupName, newBlobId.asUniqueString(), newBlobId.getBlobCreatedRef());

    // A missing row is logged as an orphan and skipped; it does not fail the move.
    findAssetBlob(oldBlobRef).ifPresentOrElse(
        match -> {
          match.updateBlobRef(newBlobRef);
          log.debug(TASK_LOG_ONLY, "Updated asset_blob reference for blob {} to new path {}", originalBlobId, newBlobRef);
        },
        () -> log.warn("No asset_blob record found for blob {} (orphan blob)", originalBlobId)
    );
  }

  private Optional<AssetBlobMatch> findAssetBlob(BlobRef oldBlobRef) {
    for (FormatStoreManager fsm : formatStoreManagers.values()) {
      // Each format is searched in turn and the loop stops at the first store that has a row for
      // the old reference.
      AssetBlobStore<?> store = fsm.assetBlobStore("nexus");
      Optional<AssetBlobMatch> match = store.readAssetBlob(oldBlobRef)
          .map(found -> new AssetBlobMatch(store, (AssetBlobData) found));
      if (match.isPresent()) {
        return match;
      }
    }
    return Optional.empty();
  }

  private void processBlobs(
      final BlobStore src,
      final Consumer<BlobId> blobIdConsumer,
      final Map<BlobId, String> movedBlobTargets,
      final String sourceBlobStoreName)
      throws InterruptedException, ExecutionException
  {
    // direct path blobs are skipped
    List<BlobId> directPathIds = src.getDirectPathBlobIdStream("").collect(Collectors.toList());
    // name of the source store, used when logging skipped blobs
    String blobStoreName = src.getBlobStoreConfiguration().getName();

    long processedBlobsNumber;
    List<BlobId> chunk;
    AtomicLong totalCount = new AtomicLong();
    // Each pass opens a fresh id stream and takes the first chunkSize ids that pass the filter, so
    // progress depends on handled blobs dropping out of the source listing. With 300 eligible
    // blobs the passes hold 128, 128 and 44; with 256 they hold 128, 128 and 0, and the short pass
    // ends the loop.
    do {
      // process at most chunkSize blobs per pass; a full chunk means more may remain
      try (Stream<BlobId> stream = src.getBlobIdStream()) {
        // Direct path ids are gathered once before the loop, and each candidate is checked against
        // that list by a linear contains.
        chunk = stream.filter(id -> shouldProcessBlob(id, directPathIds, blobStoreName, src))
            .limit(chunkSize).collect(Collectors.toList());
        if (chunk.isEmpty()) {
          log.debug(TASK_LOG_ONLY, "No blobs to process");
        }
        Stream<BlobId> chunkStream = chunk.stream();
        final Consumer<BlobId> mdcAwareConsumer = withMdc(blobIdConsumer);
        try {
          // Running the parallel forEach inside a task submitted to forkJoinPool keeps the work on
          // that pool instead of the common pool. get() blocks until the whole chunk is done and
          // rethrows a worker failure as ExecutionException.
          forkJoinPool.submit(() ->
            // process the chunk in parallel on the task's own pool
            chunkStream.parallel().forEach(mdcAwareConsumer)
          ).get();
        }
        finally {
          // Update soft deleted blob records once the chunk ends, whether or not it completed
          if (!movedBlobTargets.isEmpty()) {
            // Flushed even when the chunk fails, so records for blobs already moved are updated
            // before the exception propagates. Clearing the map keeps the next chunk from sending
            // the same entries again.
            softDeletedBlobMoveService.updateMovedBlobRecords(movedBlobTargets, sourceBlobStoreName);
            movedBlobTargets.clear();
          }
        }
      }
      // Only the size of this pass decides whether the loop runs again; totalCount is used only
      // for logging.
      processedBlobsNumber = chunk.size();
      log.debug(TASK_LOG_ONLY, "processed chunk with {} blobs", processedBlobsNumber);
      totalCount.getAndAdd(chunk.size());
    } while (processedBlobsNumber == chunkSize);
    log.debug(TASK_LOG_ONLY, "finished transfer - processed blobs count: {}", totalCount);

    log.debug(TASK_LOG_ONLY, "ignored direct path blobs count: {}", directPathIds.size());
  }

  private <T> Consumer<T> withMdc(final Consumer<T> consumer) {
    // Captured on the calling thread when the wrapper is built, because pool worker threads do not
    // carry the caller's MDC.
    final Map<String, String> mdcContext = MDC.getCopyOfContextMap();
    return t -> {
      if (mdcContext != null) MDC.setContextMap(mdcContext);
      try {
        consumer.accept(t);
      }
      finally {
        // Cleared after every element so a pooled worker thread never keeps task context into
        // later work.
        MDC.clear();
      }
    };
  }

  private boolean shouldProcessBlob(final BlobId blobId, final List<BlobId> directPathIds, final String blobStoreName, final BlobStore src) {
    // Direct path blobs stay on the member and are never moved.
    if (directPathIds.contains(blobId)) {
      log.trace(TASK_LOG_ONLY, "ignoring blobId {} since it is part of the direct paths of the blobstore {}",
          blobId, blobStoreName);
      return false;
    }

    // Files whose attributes carry an original location are soft-delete markers and are left out
    // of the move list.
    BlobAttributes attrs = src.getBlobAttributes(blobId);
    if (attrs != null && attrs.getOriginalLocation().isPresent()) {
      log.trace(TASK_LOG_ONLY, "skipping soft-delete marker file {}", blobId);
      return false;
    }

    return true;
  }

  private void setSourceWritable(final BlobStore src, final boolean writable) throws Exception {
    BlobStoreConfiguration srcConfig = src.getBlobStoreConfiguration();
    // The flag is set on a copy made under the same name, and the copy is passed to manager.update
    // to apply it.
    BlobStoreConfiguration srcConfigCopy = srcConfig.copy(srcConfig.getName());
    srcConfigCopy.setWritable(writable);
    log.debug(TASK_LOG_ONLY, "set writable state of blobstore {} to {}", srcConfig.getName(), writable);
    manager.update(srcConfigCopy);
  }

  private void removeMemberFromGroup(final String memberToRemove, final BlobStore group) throws Exception {
    BlobStoreConfiguration groupConfig = group.getBlobStoreConfiguration();
    // Copied into an ArrayList so the names can be edited; remove drops only the first entry equal
    // to memberToRemove.
    List<String> memberNames = new ArrayList<>(BlobStoreGroupConfigurationHelper.memberNames(groupConfig));
    memberNames.remove(memberToRemove);
    // Writes the shortened list into the group's live configuration, which manager.update then
    // applies.
    groupConfig.attributes("group").set("members", memberNames);

    manager.update(groupConfig);
    log.debug(TASK_LOG_ONLY, "deleted member {} from group {}", memberToRemove, groupConfig.getName());
  }

  @Override
  public void cancel() {
    super.cancel();
    // Makes a pending get() in processBlobs throw and rejects further submits, which ends the
    // chunk loop.
    forkJoinPool.shutdownNow();
    // Reads the member name straight from the task configuration. An absent name or an unknown
    // blob store both end in IllegalStateException before writable is restored.
    BlobStore member = Optional.of(getConfiguration())
        .map(c -> c.getString("memberToRemove"))
        .map(manager::get)
        .orElseThrow(() -> new IllegalStateException("Unable to find member to be removed"));
    try {
      setSourceWritable(member, true);
    }
    catch (Exception e) {
      log.error("Failed to clear read only attribute on blob store '{}' when job was cancelled",
          member.getBlobStoreConfiguration().getName(), e);
    }
  }
}

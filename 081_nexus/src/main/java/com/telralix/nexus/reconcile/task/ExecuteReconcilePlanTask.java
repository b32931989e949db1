/*
 * Runs a reconcile plan as a scheduled, cancelable task, but only after confirming that no blob
 * store is tied up in a repository move. execute() first copies the plan IDs from the stored task
 * info into the live configuration. It then passes every blob store name through
 * checkForConflicts, where the task-utility check runs first and the optional move store second;
 * the first check that throws stops the run before any work is scheduled. Only then is the
 * configuration handed to ReconcilePlanExecutor, which blocks until its workers finish. cancel()
 * forwards to the executor so the shared cancellation token is raised.
 */
package com.telralix.nexus.reconcile.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This task can execute a reconcile plan using provided plan IDs.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class ExecuteReconcilePlanTask
    extends TaskSupport
    implements Cancelable
{
  private final ReconcilePlanExecutor executor;

  private final TaskUtils taskUtils;

  private final ChangeRepositoryBlobStoreStore changeBlobstoreStore;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public ExecuteReconcilePlanTask(
      final ReconcilePlanExecutor executor,
      final TaskUtils taskUtils,
      final BlobStoreManager blobStoreManager,
      @Nullable final ChangeRepositoryBlobStoreStore changeBlobstoreStore)
  {
    this.executor = Preconditions.checkNotNull(executor);
    this.taskUtils = Preconditions.checkNotNull(taskUtils);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    // May be null; checkForUnfinishedMoveTask then treats the store as holding no recorded moves.
    this.changeBlobstoreStore = changeBlobstoreStore;
  }

  @VisibleForTesting
  void checkForConflicts(final String blobStoreName) {
    // The same name goes under both the initial and the target move keys, so this store counts
    // whether it is the source or the destination of a "repository.move" task.
    taskUtils.checkForConflictingTasks(
        getId(),
        getName(),
        Collections.singletonList("repository.move"),
        ImmutableMap.of(
            "moveInitialBlobstore",
            Collections.singletonList(blobStoreName),
            "moveTargetBlobstore",
            Collections.singletonList(blobStoreName)));
    // Runs after the task-utility check and also catches moves recorded in the move store even
    // when no move task is currently scheduled or running.
    checkForUnfinishedMoveTask(blobStoreName);
  }

  private void checkForUnfinishedMoveTask(final String blobStoreName) {
    // A null store gives an empty list, so the check passes. One or more recorded moves for this
    // name log a count to the task log and throw IllegalStateException.
    List<ChangeRepositoryBlobStoreConfiguration> existingMoves = Optional.ofNullable(changeBlobstoreStore)
        .map(store -> store.findByBlobStoreName(blobStoreName))
        .orElseGet(Collections::emptyList);

    if (!existingMoves.isEmpty()) {
      log.info(TaskLoggingMarkers.TASK_LOG_ONLY,
          "found {} unfinished move tasks using blobstore '{}', unable to run task '{}'", existingMoves.size(),
          blobStoreName, getName());
      throw new IllegalStateException(
          String.format(
              "found unfinished move task using blobstore '%s', task can't be executed", blobStoreName));
    }
  }

  @Override
  protected Void execute() {
    syncWithTaskInfo();
    blobStoreManager.browse()
        .forEach(blobStore -> checkForConflicts(blobStore.getBlobStoreConfiguration().getName()));
    // Blocks until every worker future has been waited on, so execute() returns only after
    // reconciliation ends.
    executor.scheduleReconciliationWork(getConfiguration());
    return null;
  }

  @Override
  public void cancel() {
    super.cancel();
    // Raises the executor's token after the base cancel; it does not interrupt the worker threads.
    executor.cancelReconciliationWork();
  }

  @Override
  public String getMessage() {
    return "Uses blobs in a blobstore to restore assets to a repository";
  }

  private void syncWithTaskInfo() {
    final TaskConfiguration taskInfoConfiguration = getTaskInfo().getConfiguration();
    getConfiguration().setString(ExecuteReconcilePlanTaskDescriptor.PLAN_IDS_FIELD,
        taskInfoConfiguration.getString(ExecuteReconcilePlanTaskDescriptor.PLAN_IDS_FIELD, null));
  }
}

/*
 * Tracks whether reconcile recovery mode is on, keeping the flag both in a volatile field for fast
 * reads and in the global key-value store so that it survives restarts. doStart loads the stored
 * flag. Replicated key-value events for the same key keep the field in step with changes made
 * elsewhere. Enabling stores the flag and then cancels every running task whose descriptor type
 * implements CancelableByRecoveryMode. Disabling is refused while the plan or execute
 * reconciliation task is running; otherwise it removes the key. Other code calls
 * ensureNotInRecoveryMode to block actions while the mode is on.
 */
package com.telralix.nexus.recovery;

import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.KeyValueEvent;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.CancelableByRecoveryMode;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.RecoveryModeService;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;
import static org.sonatype.nexus.common.event.EventHelper.isReplicating;

@ManagedLifecycle(phase = SERVICES)
@Component
public class RecoveryModeServiceImpl
    extends StateGuardLifecycleSupport
    implements RecoveryModeService, EventAware
{
  private static final String RECOVERY_MODE_KEY = "recovery.mode.enabled";

  private static final String RECOVERY_MODE_DOCS_LINK = "https://links.example/docs/recovery-mode";

  /**
   * Thrown as validation errors by disableRecoveryMode, so the caller sees why the request was
   * refused.
   */
  private static final String PLAN_TASK_RUNNING_ERROR =
      "Cannot disable recovery mode while plan reconciliation task is running. See " + RECOVERY_MODE_DOCS_LINK;

  private static final String EXECUTE_TASK_RUNNING_ERROR =
      "Cannot disable recovery mode while execute reconciliation task is running. See " + RECOVERY_MODE_DOCS_LINK;

  private final GlobalKeyValueStore kvStore;
  private final TaskScheduler taskScheduler;

  /**
   * Volatile because it is written by lifecycle, event and API calls and read by any thread
   * through isRecoveryMode and ensureNotInRecoveryMode.
   */
  private volatile boolean recoveryModeEnabled = false;

  @Autowired
  public RecoveryModeServiceImpl(final GlobalKeyValueStore kvStore, final TaskScheduler taskScheduler) {
    this.kvStore = checkNotNull(kvStore);
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  @Override
  protected void doStart() {
    // A missing key reads as false, which matches disableRecoveryMode removing the key rather than
    // storing false.
    recoveryModeEnabled = kvStore.getBoolean(RECOVERY_MODE_KEY).orElse(Boolean.FALSE);
  }

  @Subscribe
  public void on(KeyValueEvent event) {
    // Only events for which isReplicating() is true and which carry this exact key update the
    // field. A null value is read as disabled.
    if (isReplicating() && event.getKey().equals(RECOVERY_MODE_KEY)) {
      recoveryModeEnabled = Optional.ofNullable(event.getValue()).map(Boolean.class::cast).orElse(false);
    }
  }

  @Override
  public boolean isRecoveryMode() {
    return recoveryModeEnabled;
  }

  @Override
  public void enableRecoveryMode() {
    // The early return means tasks are cancelled only when the mode changes from off to on, and a
    // repeated enable leaves tasks started since then alone.
    if (isRecoveryMode()) {
      log.debug("Recovery mode is already enabled, skipping stop of conflicting tasks");
      return;
    }

    // The flag is stored and set before any cancellation, so the mode is already visible when the
    // conflicting tasks are stopped.
    kvStore.setBoolean(RECOVERY_MODE_KEY, true);
    recoveryModeEnabled = true;
    log.info("Recovery mode enabled");

    taskScheduler.listsTasks().stream()
        .filter(this::isCancelableByRecoveryMode)
        .filter(this::isTaskRunning)
        .forEach(taskInfo -> {
          log.debug("Canceling task '{}' (id: {}) due to recovery mode activation", taskInfo.getName(), taskInfo.getId());
          taskScheduler.cancel(taskInfo.getId(), false);
        });
  }

  /**
   * This method is used to determine if a task is a candidate for cancellation when recovery mode is enabled.
   *
   * @param taskInfo the task to check if it can be cancelled
   *
   * @return true if the task is a candidate for cancellation, false otherwise
   */
  private boolean isCancelableByRecoveryMode(TaskInfo taskInfo) {
    // A task type with no registered descriptor is never treated as cancellable.
    TaskDescriptor descriptor = taskScheduler.getTaskFactory().findDescriptor(taskInfo.getTypeId());

    if (descriptor != null && CancelableByRecoveryMode.class.isAssignableFrom(descriptor.getType())) {
      return true;
    }

    return false;
  }

  /**
   * This method is used to determine if a task is running.
   *
   * @param taskInfo the task to check if it is running
   *
   * @return true if the task is running, false otherwise
   */
  private boolean isTaskRunning(TaskInfo taskInfo) {
    return taskScheduler.toExternalTaskState(taskInfo).getState().isRunning();
  }

  @Override
  public void disableRecoveryMode() {
    // Each task is looked up by its type id. If no such task exists, it cannot block disabling.
    // Only a task that is currently running does.
    Optional<TaskInfo> planTaskOpt = getOptionalPlanReconciliationTask();

    if (planTaskOpt.isPresent()) {
      ExternalTaskState planTaskState = taskScheduler.toExternalTaskState(planTaskOpt.get());
      if (planTaskState.getState().isRunning()) {
        throw new ValidationErrorsException(PLAN_TASK_RUNNING_ERROR);
      }
    }

    Optional<TaskInfo> executeTaskOpt = getOptionalExecuteReconcilePlanTask();

    if (executeTaskOpt.isPresent()) {
      ExternalTaskState executeTaskState = taskScheduler.toExternalTaskState(executeTaskOpt.get());
      if (executeTaskState.getState().isRunning()) {
        throw new ValidationErrorsException(EXECUTE_TASK_RUNNING_ERROR);
      }
    }

    // The key is removed only after both checks pass, so a refused request leaves the stored flag
    // and the field unchanged.
    kvStore.removeKey(RECOVERY_MODE_KEY);
    recoveryModeEnabled = false;
    log.info("Recovery mode disabled");
  }

  private Optional<TaskInfo> getOptionalExecuteReconcilePlanTask() {
    return Optional.ofNullable(taskScheduler.getTaskByTypeId("blobstore.executeReconciliationPlan"));
  }

  private Optional<TaskInfo> getOptionalPlanReconciliationTask() {
    return Optional.ofNullable(taskScheduler.getTaskByTypeId("blobstore.planReconciliation"));
  }

  /**
   * Throws IllegalStateException naming the supplied action whenever the in-memory flag is set, so
   * callers must invoke it before they start work.
   */
  public void ensureNotInRecoveryMode(final String action) {
    if (recoveryModeEnabled) {
      throw new IllegalStateException(format("%s cannot execute while reconcile recovery mode is active. " +
          "Please wait for reconciliation to complete before running this task. For more information, see %s",
          action, RECOVERY_MODE_DOCS_LINK));
    }
  }
}

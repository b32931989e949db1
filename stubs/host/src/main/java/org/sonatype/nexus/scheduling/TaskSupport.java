/*
 * Stand-in for the host's scheduler API: base of a task; the scheduler configures a fresh instance and calls it.
 * The work runs as the task user (internal.TaskSubject), who holds every permission.
 * Cancelation is a flag the run checks ({@link #isCanceled()}, {@link CancelableHelper#checkCancellation()}).
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkState;

public abstract class TaskSupport
    extends ComponentSupport
    implements Task
{
  private final AtomicBoolean canceled = new AtomicBoolean();

  private final boolean taskLoggingEnabled;

  private TaskConfiguration configuration;

  protected TaskSupport() {
    this(true);
  }

  protected TaskSupport(final boolean taskLoggingEnabled) {
    this.taskLoggingEnabled = taskLoggingEnabled;
  }

  @Override
  public void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  protected TaskConfiguration taskConfiguration() {
    return configuration;
  }

  private TaskInfo taskInfo;

  /**
   * The scheduled task this run is of (set by the scheduler).
   */
  public TaskInfo getTaskInfo() {
    return taskInfo;
  }

  void setTaskInfo(final TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  @Override
  public String getId() {
    return configuration.getId();
  }

  @Override
  public String getName() {
    return configuration.getName();
  }

  @Override
  public final Object call() throws Exception {
    checkState(configuration != null, "Task not configured");
    CancelableHelper.set(canceled);
    try {
      if (taskLoggingEnabled) {
        log.info("Task '{}' started: {}", getName(), getMessage());
      }
      Object result = org.sonatype.nexus.scheduling.internal.TaskSubject.call(this::execute);
      if (taskLoggingEnabled) {
        log.info("Task '{}' finished", getName());
      }
      return result;
    }
    finally {
      CancelableHelper.clear();
    }
  }

  protected abstract Object execute() throws Exception;

  public void cancel() {
    canceled.set(true);
  }

  public boolean isCanceled() {
    return canceled.get();
  }

  /**
   * Runs on the executor's thread, joined to the task log of the calling thread.
   */
  protected java.util.concurrent.CompletableFuture<Void> runAsyncWithTaskLogger(
      final Runnable runnable,
      final java.util.concurrent.Executor executor)
  {
    String discriminator = org.sonatype.nexus.logging.task.TaskLoggerHelper.getCurrentTaskDiscriminator();
    return java.util.concurrent.CompletableFuture.runAsync(() -> {
      org.sonatype.nexus.logging.task.TaskLoggerHelper.joinTaskLogger(discriminator);
      runnable.run();
    }, executor);
  }
}

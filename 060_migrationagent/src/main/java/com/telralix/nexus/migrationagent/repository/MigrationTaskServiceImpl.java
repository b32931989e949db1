/*
 * Manages one hourly RepositoryMigrationTask for each repository id. A task is found by scanning
 * the scheduler's active tasks of type id "RepositoryMigrationTask" for a matching repositoryId
 * parameter. enableTask creates the task on first use and otherwise re-enables the existing one,
 * disableTask keeps the task but marks it disabled, and removeTask cancels it. Disabling or
 * removing does nothing when no task is found.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.CronSchedule;
import org.sonatype.scheduling.schedules.Schedule;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Default {@link MigrationTaskService} implementation.
 */
@Named
@Singleton
public class MigrationTaskServiceImpl
    extends ComponentSupport
    implements MigrationTaskService
{
  private final NexusScheduler scheduler;

  /**
   * Supplies the task action each time a new task is scheduled in enableTask.
   */
  private final Provider<RepositoryMigrationTask> taskFactory;

  @Inject
  public MigrationTaskServiceImpl(final NexusScheduler scheduler, final Provider<RepositoryMigrationTask> taskFactory) {
    this.scheduler = Preconditions.checkNotNull(scheduler);
    this.taskFactory = Preconditions.checkNotNull(taskFactory);
  }

  @Override
  public void enableTask(final String repositoryId) throws Exception {
    ScheduledTask<?> task = findTask(repositoryId);
    if (task == null) {
      // create new migration task for repository
      RepositoryMigrationTask action = taskFactory.get();
      // findTask matches on this parameter key, so both places must use the same name.
      action.getParameters().put("repositoryId", repositoryId);
      // The cron fields fire at second 0 and minute 0 of every hour.
      Schedule schedule = new CronSchedule("0 0 * * * ?"); // run hourly
      task = scheduler.schedule(messages.taskName(repositoryId), action, schedule);
      log.info("Task created: {}", task);
    }
    else {
      // re-enable existing task
      task.setEnabled(true);
      // The enabled flag is passed back to the scheduler through updateSchedule after it is set on
      // the task.
      scheduler.updateSchedule(task);
      log.info("Task enabled: {}", task);
    }
  }

  @Override
  public void disableTask(final String repositoryId) {
    ScheduledTask<?> task = findTask(repositoryId);
    if (task != null) {
      // The task stays scheduled but disabled, so a later enableTask reuses it instead of creating
      // a second one.
      task.setEnabled(false);
      scheduler.updateSchedule(task);
      log.info("Task disabled: {}", task);
    }
  }

  @Override
  public void removeTask(final String repositoryId) {
    ScheduledTask<?> task = findTask(repositoryId);
    if (task != null) {
      task.cancel();
      log.info("Task removed: {}", task);
    }
  }

  @Override
  @Nullable
  public ScheduledTask<?> findTask(final String repositoryId) {
    // The first match is returned; any further task with the same repository id is ignored.
    for (ScheduledTask<?> task : tasksForTypeId("RepositoryMigrationTask")) {
      // equals is called on the argument, so a null repositoryId throws NullPointerException.
      if (repositoryId.equals(task.getTaskParams().get("repositoryId"))) {
        return task;
      }
    }
    return null;
  }

  private List<ScheduledTask<?>> tasksForTypeId(final String typeId) {
    // A linear scan over the active-task map; it returns that type's list as given by the
    // scheduler, or an empty list when the type has no entry.
    for (Map.Entry<String, List<ScheduledTask<?>>> entry : scheduler.getActiveTasks().entrySet()) {
      if (typeId.equals(entry.getKey())) {
        return entry.getValue();
      }
    }
    return Collections.emptyList();
  }

  //
  // Messages
  //

  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    /**
     * For example, taskName("central") yields "Repository upgrade: central".
     */
    @DefaultMessage("Repository upgrade: %s")
    String taskName(String repositoryId);
  }
}

package com.telralix.nexus.plugins.healthcheck.service;

import java.util.Date;
import java.util.List;

import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.schedule.Schedule;

/**
 * Manages the REPLO health check tasks currently associated with Nexus repositories.
 * <p/>
 * All external access to the health tasks should be done through this manager.
 */
public interface HealthCheckTaskManager
    extends Lifecycle
{
  /**
   * Fetches a task by {@link TaskInfo#getId()}.
   *
   * @param id the {@link TaskInfo#getId()} to fetch task by
   * @return the {@link TaskInfo} found, or {@code null} if no matching task found
   */
  TaskInfo getTask(String id);

  /**
   * List tasks which are currently active
   *
   * @return list of tasks that are active
   */
  List<TaskInfo> getTasks();

  /**
   * Schedules a new task, or manually schedules an existing task by {@link TaskInfo#getId()}.
   *
   * @param id the {@link TaskInfo#getId()} to manually schedule
   */
  TaskInfo scheduleTask(String id);

  /**
   * Unschedule the task by {@link TaskInfo#getId()}.
   *
   * @param id the {@link TaskInfo#getId()} to unschedule
   */
  void stopTask(String id);

  /**
   * Creates a new {@link Schedule} for health check tasks.
   *
   * @param after the starting date for the schedule
   * @return the new {@link Schedule}
   */
  Schedule createHealthCheckSchedule(Date after);

  /**
   * Updates the schedule of the task with the given id
   *
   * @param taskId task id to update
   * @param schedule {@link Schedule} for task
   * @param taskConfiguration configuration mapped to the task
   * @param remove if true remove task, if false start
   */
  void updateTaskSchedule(String taskId, Schedule schedule, TaskConfiguration taskConfiguration, boolean remove);

  /**
   * Updates the schedule of existing health check tasks
   */
  void refreshTaskSchedules();

  /**
   * Removes any duplicate HealthCheck tasks associated to a repository.
   */
  void removeDuplicates();

  /**
   * Configures the manager.
   */
  void configure(boolean scanWithoutEULA, boolean scanUponModification);

  /**
   * Returns {@code true} if new repositories should be configured.
   */
  boolean isConfiguredForNewRepositories();

  /**
   * Tests a repository for compatibility with health checks.
   */
  boolean isSupported(Repository repository);

  /**
   * Maybe schedules health check task for given repository.
   *
   * @param force {@code true} to force task scheduling
   */
  void maybeScheduleTask(Repository repository, boolean force);
}

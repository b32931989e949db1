/*
 * Stand-in for the older host's scheduler: makes task instances and runs them.
 */
package org.sonatype.nexus.scheduling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.Schedule;

public interface NexusScheduler
{
  /**
   * A new instance of the task class, with its requirements injected.
   */
  <T> T createTaskInstance(Class<T> taskType);

  /**
   * Runs the task once, now, under the given name.
   */
  <T> void submit(String name, Callable<T> task);

  /**
   * Schedules the task under the name.
   */
  <T> ScheduledTask<T> schedule(String name, Callable<T> task, Schedule schedule);

  /**
   * Stores the changes made to the task (its parameters, whether it is enabled).
   */
  <T> ScheduledTask<T> updateSchedule(ScheduledTask<T> task);

  ScheduledTask<?> getTaskById(String id);

  /**
   * All scheduled tasks, by task type.
   */
  Map<String, List<ScheduledTask<?>>> getAllTasks();

  /**
   * The tasks not yet finished or cancelled, by task type.
   */
  Map<String, List<ScheduledTask<?>>> getActiveTasks();
}

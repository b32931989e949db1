/*
 * Stand-in for the older host's scheduler: a task handed to the scheduler.
 */
package org.sonatype.scheduling;

import java.util.Map;
import java.util.concurrent.Callable;

public interface ScheduledTask<T>
{
  String getId();

  String getName();

  Callable<T> getTask();

  /**
   * Runs the task now, besides its schedule.
   */
  void runNow();

  /**
   * Removes the task from the scheduler; with interrupt, a running one is interrupted.
   */
  void cancel(boolean interrupt);

  void cancel();

  void setEnabled(boolean enabled);

  Map<String, String> getTaskParams();

  TaskState getTaskState();
}

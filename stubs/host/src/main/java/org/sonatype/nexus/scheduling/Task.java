/*
 * Stand-in for the host's scheduler API: one run of a scheduled task, made by the scheduler for each run.
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

public interface Task
    extends Callable<Object>
{
  void configure(TaskConfiguration configuration);

  TaskConfiguration getConfiguration();

  String getId();

  String getName();

  /**
   * What the run does, for logs and the task list.
   */
  String getMessage();
}

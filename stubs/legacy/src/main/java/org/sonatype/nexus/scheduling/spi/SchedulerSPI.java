/*
 * Stand-in for the older host's scheduler: the scheduler engine behind the task scheduler.
 */
package org.sonatype.nexus.scheduling.spi;

import org.sonatype.nexus.scheduling.TaskInfo;

public interface SchedulerSPI
{
  /**
   * Null when no task has the id.
   */
  TaskInfo getTaskById(String id);
}

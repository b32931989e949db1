/*
 * Stand-in for the older host's scheduler: where a task stands now.
 */
package org.sonatype.nexus.scheduling;

import java.util.Date;
import java.util.concurrent.Future;

public interface CurrentState
{
  TaskState getState();

  /**
   * What the running task is doing; null while it waits.
   */
  TaskState getRunState();

  /**
   * Null when no run is planned.
   */
  Date getNextRun();

  /**
   * The run in progress; null while the task waits.
   */
  Future<?> getFuture();
}

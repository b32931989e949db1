/*
 * Stand-in for the host's scheduler API: a scheduled task.
 */
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.scheduling.schedule.Schedule;

public interface TaskInfo
{
  String getId();

  String getTypeId();

  String getName();

  String getMessage();

  TaskConfiguration getConfiguration();

  Schedule getSchedule();

  CurrentState getCurrentState();

  /**
   * How the last run ended, null before the first run.
   */
  LastRunState getLastRunState();

  /**
   * Removes the task from the scheduler; false (nothing removed) while it runs, unless the run itself removes it
   * (it is then not run again).
   */
  boolean remove();

  /**
   * Starts a run now; refused while a run is going on.
   *
   * @throws TaskRemovedException when the task is no longer scheduled
   */
  TaskInfo runNow();
}

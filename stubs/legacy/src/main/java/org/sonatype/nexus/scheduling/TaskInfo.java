/*
 * Stand-in for the older host's scheduler: a scheduled task.
 */
package org.sonatype.nexus.scheduling;

public interface TaskInfo
{
  String getId();

  String getName();

  TaskConfiguration getConfiguration();

  CurrentState getCurrentState();

  /**
   * Null when the task never ran.
   */
  LastRunState getLastRunState();

  /**
   * Who started the current or last run.
   */
  String getTriggerSource();

  /**
   * Starts a run at once, naming who asked for it.
   */
  TaskInfo runNow(String triggerSource) throws TaskRemovedException;
}

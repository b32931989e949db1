/*
 * Stand-in for the host's scheduler API: a scheduled task.
 */
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.scheduling.schedule.Schedule;

public interface TaskInfo
{
  String getId();

  String getTypeId();

  TaskConfiguration getConfiguration();

  Schedule getSchedule();
}

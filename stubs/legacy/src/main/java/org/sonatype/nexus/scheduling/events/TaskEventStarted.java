/*
 * Stand-in for the older host's scheduler: event posted when a task run started.
 */
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskEventStarted
{
  private final TaskInfo taskInfo;

  public TaskEventStarted(final TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }
}

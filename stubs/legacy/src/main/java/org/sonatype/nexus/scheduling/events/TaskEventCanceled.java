/*
 * Stand-in for the older host's scheduler: event posted when a task run was canceled.
 */
package org.sonatype.nexus.scheduling.events;

import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskEventCanceled
{
  private final TaskInfo taskInfo;

  public TaskEventCanceled(final TaskInfo taskInfo) {
    this.taskInfo = taskInfo;
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }
}

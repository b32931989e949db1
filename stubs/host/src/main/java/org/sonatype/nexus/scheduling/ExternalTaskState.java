/*
 * Stand-in for the host's scheduler API: a task's state as shown outside the scheduler.
 */
package org.sonatype.nexus.scheduling;

import java.util.Date;

public class ExternalTaskState
{
  private final TaskState state;

  private final Date nextFireTime;

  private final TaskState lastEndState;

  private final Date lastRunStarted;

  private final Long lastRunDuration;

  private final String progress;

  public ExternalTaskState(
      final TaskState state,
      final Date nextFireTime,
      final TaskState lastEndState,
      final Date lastRunStarted,
      final Long lastRunDuration,
      final String progress)
  {
    this.state = state;
    this.nextFireTime = nextFireTime;
    this.lastEndState = lastEndState;
    this.lastRunStarted = lastRunStarted;
    this.lastRunDuration = lastRunDuration;
    this.progress = progress;
  }

  public ExternalTaskState(final TaskInfo taskInfo) {
    this(taskInfo.getCurrentState().getState(), taskInfo.getCurrentState().getNextRun(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getEndState(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getRunStarted(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getRunDuration(),
        null);
  }

  public TaskState getState() {
    return state;
  }

  public Date getNextFireTime() {
    return nextFireTime;
  }

  public TaskState getLastEndState() {
    return lastEndState;
  }

  public Date getLastRunStarted() {
    return lastRunStarted;
  }

  public Long getLastRunDuration() {
    return lastRunDuration;
  }

  public String getProgress() {
    return progress;
  }
}

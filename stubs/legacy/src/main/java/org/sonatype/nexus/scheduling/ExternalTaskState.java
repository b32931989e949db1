/*
 * Stand-in for the older host's scheduler: the state of a task as shown to users.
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

  public ExternalTaskState(final TaskState state, final Date nextFireTime, final TaskState lastEndState,
                           final Date lastRunStarted, final Long lastRunDuration)
  {
    this.state = state;
    this.nextFireTime = nextFireTime;
    this.lastEndState = lastEndState;
    this.lastRunStarted = lastRunStarted;
    this.lastRunDuration = lastRunDuration;
  }

  /**
   * The state of the task on this node.
   */
  public ExternalTaskState(final TaskInfo taskInfo) {
    this(taskInfo.getCurrentState().getState(), taskInfo.getCurrentState().getNextRun(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getEndState(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getRunStarted(),
        taskInfo.getLastRunState() == null ? null : taskInfo.getLastRunState().getRunDuration());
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
}

/*
 * Stand-in for the host's tasks REST API: a scheduled task as shown to clients.
 */
package org.sonatype.nexus.scheduling.api;

import java.util.Date;

import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskInfo;

public class TaskXO
{
  private String id;

  private String name;

  private String type;

  private String message;

  private String currentState;

  private String lastRunResult;

  private Date nextRun;

  private Date lastRun;

  public static TaskXO fromTaskInfo(final TaskInfo taskInfo, final ExternalTaskState state) {
    TaskXO xo = new TaskXO();
    xo.id = taskInfo.getId();
    xo.name = taskInfo.getName();
    xo.type = taskInfo.getTypeId();
    xo.message = taskInfo.getMessage();
    xo.currentState = state.getState().name();
    xo.lastRunResult = state.getLastEndState() == null ? null : state.getLastEndState().name();
    xo.nextRun = state.getNextFireTime();
    xo.lastRun = state.getLastRunStarted();
    return xo;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public String getCurrentState() {
    return currentState;
  }

  public String getLastRunResult() {
    return lastRunResult;
  }

  public Date getNextRun() {
    return nextRun;
  }

  public Date getLastRun() {
    return lastRun;
  }
}

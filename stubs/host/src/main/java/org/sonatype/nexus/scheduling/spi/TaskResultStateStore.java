/*
 * Stand-in for the host's scheduler SPI: the states of the tasks as the nodes of a cluster share them. The
 * stand-in runs one node: a task's shared state is the state this node has of it.
 */
package org.sonatype.nexus.scheduling.spi;

import java.util.Optional;

import org.sonatype.nexus.scheduling.LastRunState;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.springframework.stereotype.Component;

@Component
public class TaskResultStateStore
{
  public Optional<TaskResultState> getState(final TaskInfo taskInfo) {
    if (taskInfo == null || taskInfo.getCurrentState() == null) {
      return Optional.empty();
    }
    LastRunState lastRun = taskInfo.getLastRunState();
    return Optional.of(new TaskResultState(taskInfo.getCurrentState().getState(),
        taskInfo.getCurrentState().getNextRun(), lastRun == null ? null : lastRun.getEndState(),
        lastRun == null ? null : lastRun.getRunStarted(), lastRun == null ? null : lastRun.getRunDuration(),
        null));
  }
}

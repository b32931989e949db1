/*
 * Stand-in for the host's scheduler API: what a task does now.
 */
package org.sonatype.nexus.scheduling;

import java.util.Date;

public interface CurrentState
{
  TaskState getState();

  TaskState getRunState();

  Date getNextRun();

  Date getRunStarted();
}

/*
 * Stand-in for the older host's scheduler: how the last run of a task went.
 */
package org.sonatype.nexus.scheduling;

import java.util.Date;

public interface LastRunState
{
  TaskState getEndState();

  Date getRunStarted();

  /**
   * In milliseconds.
   */
  long getRunDuration();
}

/*
 * Stand-in for the host's scheduler API: how a task's last run ended.
 */
package org.sonatype.nexus.scheduling;

import java.util.Date;

public interface LastRunState
{
  TaskState getEndState();

  Date getRunStarted();

  long getRunDuration();
}

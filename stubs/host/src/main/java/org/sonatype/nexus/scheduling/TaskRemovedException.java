/*
 * Stand-in for the host's scheduler API: the task was removed from the scheduler.
 */
package org.sonatype.nexus.scheduling;

public class TaskRemovedException
    extends RuntimeException
{
  public TaskRemovedException(final String message) {
    super(message);
  }
}

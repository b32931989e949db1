/*
 * Stand-in for the older host's scheduler: the running task was asked to stop.
 */
package org.sonatype.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final String message) {
    super(message);
  }
}

/*
 * Stand-in for the older host's scheduler: the task was removed meanwhile.
 */
package org.sonatype.nexus.scheduling;

public class TaskRemovedException
    extends Exception
{
  public TaskRemovedException(final String message) {
    super(message);
  }
}

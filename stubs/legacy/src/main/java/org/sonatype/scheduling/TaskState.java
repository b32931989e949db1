/*
 * Stand-in for the older host's scheduler: the state of a scheduled task.
 */
package org.sonatype.scheduling;

public enum TaskState
{
  WAITING, RUNNING, CANCELLED, BROKEN
}

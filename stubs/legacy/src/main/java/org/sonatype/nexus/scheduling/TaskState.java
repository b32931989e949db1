/*
 * Stand-in for the older host's scheduler: the states of a task and the ends of its runs.
 */
package org.sonatype.nexus.scheduling;

public enum TaskState
{
  WAITING, RUNNING, OK, FAILED, CANCELED, INTERRUPTED
}

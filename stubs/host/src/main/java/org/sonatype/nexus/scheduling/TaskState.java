/*
 * Stand-in for the host's scheduler API: the state of a task or of its run.
 */
package org.sonatype.nexus.scheduling;

public enum TaskState
{
  WAITING, RUNNING, OK, FAILED, CANCELED, INTERRUPTED;

  public boolean isRunning() {
    return this == RUNNING;
  }
}

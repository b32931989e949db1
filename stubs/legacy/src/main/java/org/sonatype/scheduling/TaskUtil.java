/*
 * Stand-in for the older host's scheduler: helpers for running tasks.
 */
package org.sonatype.scheduling;

public final class TaskUtil
{
  private TaskUtil() {
  }

  /**
   * Throws when the thread running the task was interrupted (the task was cancelled).
   */
  public static void checkInterruption() throws TaskInterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskInterruptedException("Task interrupted: " + Thread.currentThread().getName());
    }
  }
}

/*
 * Stand-in for the host's scheduler API: lets code run by a task check, on the task's thread, whether the run
 * was canceled.
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelableHelper
{
  private static final ThreadLocal<AtomicBoolean> CANCELED = new ThreadLocal<>();

  private CancelableHelper() {
  }

  static void set(final AtomicBoolean canceled) {
    CANCELED.set(canceled);
  }

  static void clear() {
    CANCELED.remove();
  }

  /**
   * Throws {@link TaskInterruptedException} when the current thread's task was canceled or the thread interrupted.
   */
  public static void checkCancellation() {
    AtomicBoolean canceled = CANCELED.get();
    if (canceled != null && canceled.get()) {
      throw new TaskInterruptedException("Task was canceled", true);
    }
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskInterruptedException("Thread was interrupted", false);
    }
  }
}

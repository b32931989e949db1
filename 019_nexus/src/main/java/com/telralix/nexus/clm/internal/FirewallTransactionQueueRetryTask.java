/*
 * Backs off retries for one transaction queue. schedule() runs this task once on the shared
 * executor after a growing delay, run() calls the queue's retry(), and reset() restores the
 * starting delay after a success so isReset() again reports normal operation.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Task that periodically re-sends transactions that failed to properly send.
 */
class FirewallTransactionQueueRetryTask
    implements Runnable
{
  private static final int INITIAL_DELAY = 1000; // 1 second

  private final FirewallTransactionQueue queue;

  private final ScheduledThreadPoolExecutor executor;

  private final AtomicBoolean scheduled = new AtomicBoolean();

  private final AtomicInteger delay = new AtomicInteger(INITIAL_DELAY);

  private volatile Future<?> latest;

  public FirewallTransactionQueueRetryTask(final FirewallTransactionQueue queue,
                                           final ScheduledThreadPoolExecutor executor)
  {
    this.queue = checkNotNull(queue);
    this.executor = checkNotNull(executor);
  }

  public void reset() {
    delay.set(INITIAL_DELAY);
    // cancel any outstanding retry, schedule() could have been called immediately after run()
    cancel();
    scheduled.set(false);
  }

  public boolean isReset() {
    // True only before any schedule() or after reset(), since each schedule() raises the delay
    // above 1000. The queue uses this to choose between running all runnable transactions and
    // running only the head one.
    return delay.get() <= INITIAL_DELAY && !scheduled.get();
  }

  public void schedule() {
    if (scheduled.compareAndSet(false, true)) {
      synchronized (scheduled) {
        int currentDelay = delay.get();
        // Grows the delay by half each time, capped at one hour. A delay of 1000 waits 1000 ms and
        // stores 1500, then 1500 stores 2250, and so on.
        int nextDelay = Math.min(currentDelay * 3 / 2, (int) MINUTES.toMillis(60)); // max 1 hour
        if (delay.compareAndSet(currentDelay, nextDelay)) {
          // cancel any outstanding retry, this should never happen but let's be paranoid!
          cancel();
          latest = executor.schedule(this, currentDelay, MILLISECONDS);
        }
      }
    }
  }

  private void cancel() {
    Future<?> current = latest;
    if (current != null) {
      current.cancel(false);
    }
  }

  @Override
  public void run() {
    // Cleared before retry() so that a retry that fails again can call schedule() once more.
    scheduled.set(false);
    queue.retry();
  }
}

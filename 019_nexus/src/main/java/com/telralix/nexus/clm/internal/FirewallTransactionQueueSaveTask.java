/*
 * Coalesces save requests from one transaction queue. schedule() queues a single save 200 ms ahead
 * on the shared executor and ignores further calls until it runs, so a burst of queue changes
 * leads to one write of the queue's state.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Task that periodically saves all unsent transactions to disk.
 */
class FirewallTransactionQueueSaveTask
    implements Runnable
{
  private final FirewallTransactionQueue queue;

  private final ScheduledThreadPoolExecutor executor;

  private final AtomicBoolean scheduled = new AtomicBoolean();

  public FirewallTransactionQueueSaveTask(final FirewallTransactionQueue queue,
                                          final ScheduledThreadPoolExecutor executor)
  {
    this.queue = checkNotNull(queue);
    this.executor = checkNotNull(executor);
  }

  public void schedule() {
    if (scheduled.compareAndSet(false, true)) {
      executor.schedule(this, 200, MILLISECONDS);
    }
  }

  @Override
  public void run() {
    // Cleared before save() so that changes made during the save schedule another save instead of
    // being dropped.
    scheduled.set(false);
    queue.save();
  }
}

/*
 * Tracks one queued transaction through the pending, scheduled, running and cancelled states using
 * compare-and-set moves. Each move succeeds for only one caller even when several threads try it.
 * A one-shot latch lets waiters block until the task completes or is cancelled.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Task that atomically tracks the lifecycle of a scheduled transaction.
 */
class FirewallTransactionQueueTransactionTask
    implements Runnable
{
  private static final int PENDING = 0;

  private static final int SCHEDULED = 1;

  private static final int RUNNING = 2;

  private static final int CANCELLED = 3;

  private final AtomicInteger state = new AtomicInteger(PENDING);

  /**
   * Counted down only once and never reset, so a task put back to pending after a failed attempt
   * still reads as incomplete until it is removed.
   */
  private final CountDownLatch completed = new CountDownLatch(1);

  private final FirewallTransactionQueue queue;

  private final FirewallTransaction transaction;

  public FirewallTransactionQueueTransactionTask(final FirewallTransactionQueue queue,
                                                 final FirewallTransaction transaction)
  {
    this.queue = checkNotNull(queue);
    this.transaction = checkNotNull(transaction);
  }

  public FirewallTransaction getTransaction() {
    return transaction;
  }

  @Override
  public void run() {
    // delegate to our owning queue, so it has an opportunity to schedule any follow-up work
    queue.processTransaction(this);
  }

  public boolean markScheduled() {
    return state.compareAndSet(PENDING, SCHEDULED);
  }

  public boolean markRunning() {
    return state.compareAndSet(SCHEDULED, RUNNING);
  }

  public boolean markPending() {
    return state.compareAndSet(RUNNING, PENDING);
  }

  /**
   * A running task cannot be cancelled: this returns false and the queue leaves it in place to
   * finish.
   */
  public boolean markCancelled() {
    if (state.compareAndSet(PENDING, CANCELLED) ||
        state.compareAndSet(SCHEDULED, CANCELLED)) {
      markCompleted();
      return true;
    }
    return false;
  }

  public void markCompleted() {
    completed.countDown();
  }

  public boolean awaitCompletion(final long timeout, final TimeUnit unit) throws InterruptedException {
    // Returns false if the timeout passes before completion or cancellation.
    return completed.await(timeout, unit);
  }
}

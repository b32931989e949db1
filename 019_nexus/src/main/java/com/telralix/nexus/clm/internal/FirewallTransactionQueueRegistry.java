package com.telralix.nexus.clm.internal;

import com.google.common.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.DiscardPolicy;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationDirectories;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.NexusStoppedEvent;
import org.sonatype.nexus.threads.NexusThreadFactory;
import org.sonatype.nexus.util.SystemPropertiesHelper;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Thread.MIN_PRIORITY;
import static java.lang.Thread.NORM_PRIORITY;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Manages a registry of per-repository {@link FirewallTransactionQueue} instances.
 */
@Named
@Singleton
public class FirewallTransactionQueueRegistry
    extends ComponentSupport
    implements EventSubscriber
{
  private final ApplicationDirectories applicationDirectories;

  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final ScheduledThreadPoolExecutor saveExecutor;

  private final ThreadPoolExecutor transactionExecutor;

  private final ScheduledThreadPoolExecutor retryExecutor;

  /**
   * Weak references let unused queues be collected. Any queue with a save, retry or transaction
   * still submitted stays reachable through its executor.
   */
  private final ConcurrentMap<String, WeakReference<FirewallTransactionQueue>> queuesByRepoId =
      new ConcurrentHashMap<>();

  @Inject
  public FirewallTransactionQueueRegistry(final ApplicationDirectories applicationDirectories,
                                          final FirewallTransactionProcessor transactionProcessor,
                                          final RetryWhitelist retryWhitelist)
  {
    this.applicationDirectories = checkNotNull(applicationDirectories);
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);

    // re-try failed transactions on a single low priority thread
    retryExecutor = new ScheduledThreadPoolExecutor(1,
        new NexusThreadFactory("ftr", "Firewall-Tx-Retry", MIN_PRIORITY, true), new DiscardPolicy());

    // save transaction log to disk periodically on a single worker thread
    // we fallback to running on the caller thread if the executor has been terminated
    saveExecutor = new ScheduledThreadPoolExecutor(1,
        new NexusThreadFactory("fts", "Firewall-Tx-Save", MIN_PRIORITY, true), new RejectedExecutionHandler() {
      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        r.run();
      }
    });

    // process transactions using a pool of workers that will scale-up and down as needed
    int poolSize = SystemPropertiesHelper.getInteger("nexus.apacheHttpClient4x.connectionPoolSize", 20);
    // The work queue is unbounded, so the pool never grows past the core size. Scale-down comes
    // from core threads timing out after 30 idle seconds.
    transactionExecutor = new ThreadPoolExecutor(poolSize, poolSize,
        30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        new NexusThreadFactory("fte", "Firewall-Tx-Execute", NORM_PRIORITY, true), new DiscardPolicy());
    transactionExecutor.allowCoreThreadTimeOut(true);
  }

  /**
   * Ensures all executor services are shutdown.
   */
  @Subscribe
  public void onNexusStopped(final NexusStoppedEvent event) {
    // request shutdown of all executors, don't wait for pending requests to complete
    saveExecutor.shutdown();
    // The save executor only got shutdown(), so saves already scheduled still run. Transaction and
    // retry work is abandoned, and those transactions remain in the queues that the saves persist.
    transactionExecutor.shutdownNow();
    retryExecutor.shutdownNow();

    // the in-memory transaction queues keep track of anything we need to persist
    while (!saveExecutor.isTerminated()) {
      try {
        // Blocks until every pending save has finished. An interrupt is re-asserted and the wait
        // continues.
        saveExecutor.awaitTermination(Integer.MAX_VALUE, MILLISECONDS);
      }
      catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Return the configuration queue for the given repository.  Will return the same queue for each caller until has
   * been garbage collected, at which point it will be recreated by any future callers. We want to use a single queue
   * per-repository so they can fully benefit from sharing the same state.  If the queue is garbage collected while
   * pending changes still exist in the queue then they will be correctly saved to disk and reloaded when the queue is
   * recreated.
   */
  public FirewallTransactionQueue getQueue(final String repositoryId) {
    WeakReference<FirewallTransactionQueue> queueRef = queuesByRepoId.get(repositoryId);
    // A null referent means the queue was garbage collected and must be recreated.
    FirewallTransactionQueue queue = (queueRef != null) ? queueRef.get() : null;
    if (queue == null) {
      FirewallTransactionQueue newQueue = new FirewallTransactionQueue(
          applicationDirectories,
          repositoryId,
          transactionProcessor,
          retryWhitelist,
          saveExecutor,
          transactionExecutor,
          retryExecutor
      );

      // populate the registry atomically using re-entrant CAS pattern
      queueRef = new WeakReference<>(newQueue);
      WeakReference<FirewallTransactionQueue> existingRef = queuesByRepoId.putIfAbsent(repositoryId, queueRef);
      // A non-null existing entry means another thread won. Its referent is null if that queue has
      // since been collected.
      queue = (existingRef != null) ? existingRef.get() : newQueue;
      while (queue == null) {
        // some other thread populated the registry but it has since been garbage collected...
        if (queuesByRepoId.replace(repositoryId, existingRef, queueRef)) {
          queue = newQueue; // we replaced it, so we can reuse our new queue
        }
        else { // take a fresh reading and try again
          existingRef = queuesByRepoId.get(repositoryId);
          // Entries are never removed from the map, so the fresh reading is never null.
          queue = existingRef.get();
        }
      }
    }
    return queue;
  }
}

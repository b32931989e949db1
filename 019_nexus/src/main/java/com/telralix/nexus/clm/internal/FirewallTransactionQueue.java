package com.telralix.nexus.clm.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.ApplicationDirectories;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.FirewallTransaction.newRepositoryTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_QUARANTINE;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS;

/**
 * Manages a queue of configuration changes to send to IQ server.
 */
public class FirewallTransactionQueue
{
  private static final Logger log = LoggerFactory.getLogger(FirewallTransactionQueue.class);

  private final String repositoryId;

  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final Executor transactionExecutor;

  private final File transactionFile;

  /**
   * Unknown JSON properties are ignored, so a transaction log holding extra fields still loads
   * instead of failing as a whole.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /**
   * Insertion order matters: during retries only the head runs, and tasks for the same component
   * run in the order they were added.
   */
  private final Queue<FirewallTransactionQueueTransactionTask> transactionTasks =
      new ConcurrentLinkedQueue<>();

  private final FirewallTransactionQueueSaveTask saveTask;

  private final FirewallTransactionQueueRetryTask retryTask;

  /**
   * Maps a component path to its earliest outstanding task. putIfAbsent keeps that first task, so
   * awaiting a path waits on the oldest transaction for it.
   */
  private final ConcurrentMap<String, FirewallTransactionQueueTransactionTask> evalTasks =
      new ConcurrentHashMap<>();

  /**
   * Holds the one queued UPDATE_UNQUARANTINED_COMPONENTS task, or null. The compare-and-set in
   * addTransaction keeps it to at most one.
   */
  private final AtomicReference<FirewallTransactionQueueTransactionTask> unquarantineUpdateTask =
      new AtomicReference<>();

  /**
   * Constructs a new FirewallTransactionQueue for the given repository.
   */
  FirewallTransactionQueue(final ApplicationDirectories applicationDirectories,
                           final String repositoryId,
                           final FirewallTransactionProcessor transactionProcessor,
                           final RetryWhitelist retryWhitelist,
                           final ScheduledThreadPoolExecutor saveExecutor,
                           final Executor transactionExecutor,
                           final ScheduledThreadPoolExecutor retryExecutor)
  {
    this.repositoryId = checkNotNull(repositoryId);
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);
    this.transactionExecutor = checkNotNull(transactionExecutor);
    // There is one log file per repository, e.g. repository "central" uses
    // firewall-tx-central.json in the "iq" work directory.
    transactionFile = new File(applicationDirectories.getWorkDirectory("iq"), "firewall-tx-" + repositoryId + ".json");

    saveTask = new FirewallTransactionQueueSaveTask(this, saveExecutor);
    retryTask = new FirewallTransactionQueueRetryTask(this, retryExecutor);

    // Loaded transactions are queued but not started here. They are first scheduled by the next
    // add() or awaitEvaluation().
    load();
  }

  /**
   * Return true if the queue is empty.
   */
  public boolean isEmpty() {
    return transactionTasks.isEmpty();
  }

  /**
   * Return true if awaiting evaluation for the specified component can be performed.
   */
  public boolean awaitsEvaluation(final String componentPath) {
    return evalTasks.containsKey(componentPath);
  }

  /**
   * Wait for the specified component to be evaluated, if there is a transaction to do so.
   * <p>
   * The caller should check first that the component is awaiting evaluation using:
   *
   * @param timeout   maximum amount of time to wait for evaluation
   * @param unit      units that the timeout is specified in
   * @see #awaitsEvaluation(String)
   */
  public void awaitEvaluation(final String componentPath,
                              final long timeout,
                              final TimeUnit unit) throws InterruptedException
  {
    FirewallTransactionQueueTransactionTask transactionTask = evalTasks.get(componentPath);
    if (transactionTask != null) {
      log.debug("Awaiting evaluation of component {}:{}", repositoryId, componentPath);
      // ensure pending transaction will be executed before we wait for it to complete
      executeFirstTransaction();
      // The timeout result is ignored and the method returns either way. A cancelled task also
      // releases this wait.
      transactionTask.awaitCompletion(timeout, unit);
    }
  }

  /**
   * Wait for unquarantined components to be fetched from IQ server.
   * <p>
   * If there are no in-progress updates a new one will be scheduled.
   *
   * @param timeout  maximum amount of time to wait for update to complete
   * @param unit     units that the timeout is specified in
   */
  public void awaitUnquarantineUpdates(final long timeout,
                                       final TimeUnit unit) throws InterruptedException
  {
    FirewallTransactionQueueTransactionTask transactionTask = unquarantineUpdateTask.get();
    // no update currently in-progress?
    if (transactionTask == null) {
      // add() drops this request if another thread stored an update first. Re-reading then picks
      // up whichever task won, or null if it already finished.
      add(newRepositoryTransaction(UPDATE_UNQUARANTINED_COMPONENTS));
      transactionTask = unquarantineUpdateTask.get();
    }
    if (transactionTask != null) {
      log.debug("Awaiting update of unquarantined components in {}", repositoryId);
      transactionTask.awaitCompletion(timeout, unit);
    }
  }

  /**
   * Adds a task to the queue.
   */
  public void add(final FirewallTransaction transaction) {
    // clear unquarantine update so that we'll always have one scheduled if there's a state change
    if (DISABLE_QUARANTINE.equals(transaction.getType()) || DISABLE_REPOSITORY.equals(transaction.getType())) {
      // Only the reference is cleared, and an older update task stays queued. The next
      // awaitUnquarantineUpdates therefore adds a fresh one.
      unquarantineUpdateTask.set(null);
    }

    // cancel all remaining transactions for this repository as soon as it is disabled
    if (DISABLE_REPOSITORY.equals(transaction.getType())) {
      Iterator<FirewallTransactionQueueTransactionTask> transactions = transactionTasks.iterator();
      while (transactions.hasNext()) {
        FirewallTransactionQueueTransactionTask transactionTask = transactions.next();
        // Only pending or scheduled tasks can be cancelled. A running task stays queued and
        // completes normally.
        if (transactionTask.markCancelled()) {
          transactions.remove();
          // markCancelled has already released waiters. Dropping the index entry makes
          // awaitsEvaluation false for this path.
          removeEvaluation(transactionTask);
        }
      }
    }

    // keep track of all outstanding transactions so we can safely shutdown without losing anything
    if (addTransaction(new FirewallTransactionQueueTransactionTask(this, transaction))) {
      // ensure the changes to the transaction queue are persisted to disk
      saveTask.schedule();

      // run all runnable transactions unless we're retrying, in which case only the head transaction is run
      if (retryTask.isReset()) {
        // With no failure outstanding everything runnable starts. While backing off, only the head
        // is tried, so a failing server gets one request per attempt.
        executeRunnableTransactions();
      }
      else {
        executeFirstTransaction();
      }
    }
  }

  /**
   * Add task to transaction queue and maintain eval index.
   *
   * @return false if transaction was ignored.
   */
  private boolean addTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // only allow one unquarantine update task at a time
    if (UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionTask.getTransaction().getType())) {
      // Another update is already queued. This one is dropped, and add() neither saves nor
      // executes anything.
      if (!unquarantineUpdateTask.compareAndSet(null, transactionTask)) {
        return false;
      }
    }
    transactionTasks.add(transactionTask);
    String path = transactionTask.getTransaction().getPath();
    if (path != null) {
      evalTasks.putIfAbsent(path, transactionTask);
    }
    return true;
  }

  /**
   * Remove task from transaction queue and maintain eval index.
   */
  private void removeTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // Releases awaitEvaluation and awaitUnquarantineUpdates waiters before the task leaves the
    // queue.
    transactionTask.markCompleted();
    transactionTasks.remove(transactionTask);
    removeEvaluation(transactionTask);
    if (UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionTask.getTransaction().getType())) {
      // Frees the slot so a later awaitUnquarantineUpdates schedules a new update.
      unquarantineUpdateTask.compareAndSet(transactionTask, null);
    }
    // ensure the changes to the transaction queue are persisted to disk
    saveTask.schedule();
  }

  /**
   * Remove task from eval index.
   */
  private void removeEvaluation(final FirewallTransactionQueueTransactionTask transactionTask) {
    String path = transactionTask.getTransaction().getPath();
    if (path != null) {
      // The two-argument remove only unmaps the path if it still points at this task.
      if (evalTasks.remove(path, transactionTask)) {
        for (FirewallTransactionQueueTransactionTask next : transactionTasks) {
          if (path.equals(next.getTransaction().getPath())) {
            evalTasks.putIfAbsent(path, next);
            break;
          }
        }
      }
    }
  }

  /**
   * Retry pending transactions.
   */
  void retry() {
    log.debug("Retrying pending transactions for repository {}", repositoryId);
    // Only the head is retried, which keeps one request in flight while the server keeps failing.
    executeFirstTransaction();
  }

  /**
   * Execute the first transaction in the queue (if any).
   */
  private void executeFirstTransaction() {
    FirewallTransactionQueueTransactionTask transactionTask = transactionTasks.peek();
    if (transactionTask != null) {
      executeTransaction(transactionTask);
    }
  }

  /**
   * Execute a set of runnable transactions. Stops at the first repository wide transaction.
   */
  private void executeRunnableTransactions() {
    // Example: queue [A:p1, B:p2, C:p1, R:repository] starts A and B. C waits behind A, and the
    // scan stops at R. Queue [R, A] starts only R. Tasks already scheduled or running are skipped
    // by markScheduled.
    Set<String> pendingComponents = new HashSet<>();
    for (FirewallTransactionQueueTransactionTask transactionTask : transactionTasks) {
      if (transactionTask.getTransaction().getPath() != null) {
        // only schedule the first task for each component, leaving the rest queued
        if (pendingComponents.add(transactionTask.getTransaction().getPath())) {
          executeTransaction(transactionTask);
        }
      }
      else if (pendingComponents.isEmpty()) {
        // schedule repository wide task if there aren't any pending component tasks and then stop here
        executeTransaction(transactionTask);
        break;
      }
      else {
        // stop the search for repository wide tasks if we find a pending component task
        break;
      }
    }
  }

  /**
   * Schedule execution of the given transaction.
   */
  private void executeTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // Fails for tasks already scheduled, running or cancelled, so a task is submitted at most once
    // per pending period.
    if (transactionTask.markScheduled()) {
      transactionExecutor.execute(transactionTask);
    }
  }

  /**
   * Processes the given transaction and schedules a retry if necessary.
   */
  void processTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // scheduled transactions will only actually execute if they were not cancelled at the last minute
    if (!transactionTask.markRunning()) {
      return; // cancelled transactions are never retried
    }

    boolean retry = false;
    FirewallTransaction transaction = transactionTask.getTransaction();
    try {
      transactionProcessor.processTransaction(repositoryId, transaction);
    }
    catch (Exception e) {
      // Only exceptions accepted by the whitelist are retried. Any other failure is logged as an
      // error and removed like a success.
      retry = retryWhitelist.doRetry(e);
      logTransactionFailed(transaction, e, retry);
    }
    finally {
      // retry the transaction if the request failed
      if (retry) {
        // Back to PENDING at the head of the queue, so the next retry can schedule it again.
        transactionTask.markPending();
        retryTask.schedule();
        log.debug("Scheduled retry for transactions of repository {}", repositoryId);
      }
      // process the next pending transaction
      else {
        // Success or non-retryable failure: drop the task, restart backoff from the initial delay
        // and start whatever is now runnable.
        removeTransaction(transactionTask);
        retryTask.reset();
        log.debug("Reset retry for transactions of repository {}", repositoryId);
        executeRunnableTransactions();
      }
    }
  }

  /**
   * Logs failed transactions and if it was sent to the retry task.
   */
  private void logTransactionFailed(final FirewallTransaction transaction,
                                    final Exception e,
                                    final boolean retry)
  {
    if (retry) {
      log.debug("Could not send update for repository {} to IQ Server, scheduled for retry: {}",
          repositoryId, transaction, e);
    }
    else {
      log.error("Could not send update for repository {} to IQ Server: {}",
          repositoryId, transaction, e);
    }
  }

  /**
   * Loads the saved transaction queue from disk.
   */
  private void load() {
    try {
      // A missing file is the normal empty state. Something else at that path only gets a warning.
      if (transactionFile.isFile()) {
        log.debug("Loading transaction log from {}", transactionFile);
        TransactionLogWrapper wrapper = objectMapper.readValue(transactionFile, TransactionLogWrapper.class);
        for (FirewallTransaction transaction : wrapper.transactionLog) {
          addTransaction(new FirewallTransactionQueueTransactionTask(this, transaction));
        }
      }
      else if (transactionFile.exists()) {
        log.warn("Could not load transaction log from {}, not a file", transactionFile);
      }
    }
    catch (Exception e) {
      // A failed read leaves the queue empty. The next save then overwrites or deletes the file.
      log.error("Could not load transaction log from {}", transactionFile, e);
    }
  }

  /**
   * Saves the unsent transaction queue to disk.
   */
  synchronized void save() {
    try {
      TransactionLogWrapper wrapper = new TransactionLogWrapper();
      wrapper.transactionLog = new ArrayList<>();
      for (FirewallTransactionQueueTransactionTask transactionTask : transactionTasks) {
        wrapper.transactionLog.add(transactionTask.getTransaction());
      }
      // The whole queue is rewritten each time. An empty queue deletes the file rather than
      // writing an empty log, so no file means nothing pending.
      if (!wrapper.transactionLog.isEmpty()) {
        log.debug("Saving transaction log to {}", transactionFile);
        objectMapper.writeValue(transactionFile, wrapper);
      }
      else if (transactionFile.exists()) {
        log.debug("Deleting transaction log at {}", transactionFile);
        if (!transactionFile.delete()) {
          log.error("Could not delete transaction log at {}", transactionFile);
        }
      }
    }
    catch (Exception e) {
      log.error("Could not save transaction log to {}", transactionFile, e);
    }
  }

  // JSON (de)serialization helper

  private static class TransactionLogWrapper
  {
    public Collection<FirewallTransaction> transactionLog;
  }
}

/*
 * Submits batches of file items to a thread pool, one task per batch, and keeps their futures so
 * failures can be collected. Each submit first reaps finished tasks without blocking, so an error
 * from an earlier batch surfaces at the next submit, and awaitCompletion blocks on all remaining
 * tasks. The first failure found cancels every outstanding task and is rethrown to the caller.
 * Within a task, IOExceptions from sending the evaluation are recorded and retried for as long as
 * the retry strategy allows.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Runs policy evaluations of repository items on a thread pool, retrying failed requests.
 *
 */
@Named
public class RepositoryAuditExecutor
    extends ComponentSupport
{
  private final RepositoryAuditThreadPool threadPool;

  private final EvaluationSender evaluationSender;

  private final Provider<AuditRetryStrategy> retryStrategyProvider;

  /**
   * Holds the futures not yet confirmed successful. Entries leave on success, or all at once when
   * everything is cancelled after a failure.
   */
  private final List<Future<?>> undoneFutures;

  private final IQErrorManager iqErrorManager;

  @Inject
  public RepositoryAuditExecutor(final RepositoryAuditThreadPool threadPool,
      final EvaluationSender evaluationSender,
      final Provider<AuditRetryStrategy> retryStrategyProvider,
      final IQErrorManager iqErrorManager)
  {
    this.threadPool = Preconditions.checkNotNull(threadPool);
    this.evaluationSender = Preconditions.checkNotNull(evaluationSender);
    this.retryStrategyProvider = Preconditions.checkNotNull(retryStrategyProvider);

    this.undoneFutures = new LinkedList<>();
    this.iqErrorManager = iqErrorManager;
  }

  public void executeEvaluation(final Collection<StorageFileItem> items, final Repository repository) throws Exception {
    checkTasks(false);
    undoneFutures.add(threadPool.submit(new EvaluationTask(items, repository)));
  }

  public void cancelEvaluations() {
    for (Future<?> future : undoneFutures) {
      // Passing true interrupts tasks that are already running, not just those still queued.
      future.cancel(true); // no more requests
    }
    undoneFutures.clear();
  }

  public void awaitCompletion() throws Exception {
    checkTasks(true); // check and wait for outstanding requests
  }

  private void checkTasks(final boolean wait) throws Exception {
    for (Iterator<Future<?>> i = undoneFutures.iterator(); i.hasNext();) {
      Future<?> future = i.next();
      // With wait false only finished futures are inspected, so get never blocks. With wait true,
      // get blocks on each future in submission order.
      if (future.isDone() || wait) {
        try {
          future.get();
          i.remove();
        }
        catch (ExecutionException e) {
          cancelEvaluations();
          // A cause that is an Exception or Error is rethrown as it is; any other cause leaves the
          // ExecutionException itself to be thrown.
          Throwables.propagateIfPossible(e.getCause(), Exception.class);
          throw e;
        }
        catch (InterruptedException e) {
          cancelEvaluations();
          throw new TaskInterruptedException(e);
        }
      }
    }
  }

  private class EvaluationTask
      implements Callable<Void>
  {
    private final Repository repository;

    private final Collection<StorageFileItem> items;

    public EvaluationTask(final Collection<StorageFileItem> items, final Repository repository) {
      this.items = Preconditions.checkNotNull(items);
      this.repository = Preconditions.checkNotNull(repository);
    }

    @Override
    public Void call() throws Exception {
      // The strategy is fetched once per task and reused for all of that task's retries.
      AuditRetryStrategy retryStrategy = retryStrategyProvider.get();
      while (true) {
        try {
          // Only IOException is retried; any other exception ends the task at once. A successful
          // send clears the errors recorded for the repository.
          evaluationSender.sendEvaluationRequest(items, repository, "initial_audit");
          iqErrorManager.reset(repository.getId());
          break;
        }
        catch (IOException e) {
          iqErrorManager.addErrorMessage(repository.getId(), e);
          if (!retryStrategy.retryRequest(e)) {
            log.error("Policy evaluation for components failed", e);
            throw e;
          }
        }
      }
      return null;
    }

  }

}

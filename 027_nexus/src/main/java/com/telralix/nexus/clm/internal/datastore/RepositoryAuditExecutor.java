/*
 * Runs firewall audit requests for batches of repository assets on a thread pool and keeps each
 * returned future in a list until it has been checked. Each task clears the repository's recorded
 * errors, sends its batch, and retries as long as its retry strategy allows, recording every error
 * first. Callers submit batches through executeEvaluation, which first collects finished tasks,
 * and then call awaitCompletion to block on the rest. The first task found failed or interrupted
 * cancels all outstanding tasks, and its failure is rethrown to the caller.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.base.Throwables;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.AuditRetryStrategy;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.RepositoryAuditThreadPool;

import jakarta.inject.Provider;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.scheduling.TaskInterruptedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Executor for generating firewall audit through parallelization
 */
@Component
@Scope(value = SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAuditExecutor
    extends ComponentSupport
{
  private final RepositoryAuditThreadPool threadPool;

  private final EvaluationSender evaluationSender;

  private final Provider<AuditRetryStrategy> retryStrategyProvider;

  private final IQErrorManager iqErrorManager;

  /**
   * Futures of submitted tasks not yet confirmed finished; a LinkedList suits checkTasks, which
   * removes entries while iterating, and the tasks themselves never touch this list.
   */
  private final List<Future<?>> undoneFutures;

  @Autowired
  public RepositoryAuditExecutor(final RepositoryAuditThreadPool threadPool,
                                 final EvaluationSender evaluationSender,
                                 final Provider<AuditRetryStrategy> retryStrategyProvider,
                                 final IQErrorManager iqErrorManager)
  {
    this.threadPool = checkNotNull(threadPool);
    this.evaluationSender = checkNotNull(evaluationSender);
    this.retryStrategyProvider = checkNotNull(retryStrategyProvider);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    this.undoneFutures = new LinkedList<>();
  }

  private class EvaluationTask
      implements Callable<Void>
  {
    private final List<Asset> assets;

    private final Repository repository;

    public EvaluationTask(final List<Asset> assets,
                          final Repository repository)
    {
      this.assets = checkNotNull(assets);
      this.repository = checkNotNull(repository);
    }

    @Override
    public Void call()
        throws Exception
    {
      // The strategy is fetched once per task call and then consulted for every failure of this
      // batch.
      AuditRetryStrategy retryStrategy = retryStrategyProvider.get();

      while (true) {
        try {
          // Runs before every attempt, so after a successful attempt no error from earlier
          // attempts of this batch remains recorded.
          iqErrorManager.reset(repository.getName());
          evaluationSender.sendAuditRequest(assets, repository, "initial_audit");
          break;
        }
        catch (RuntimeException | IOException e)
        {
          // The error is recorded even when a retry follows; the next attempt's reset clears it
          // again.
          iqErrorManager.addErrorMessage(repository.getName(), e);

          // When the strategy refuses, the exception leaves call() and later surfaces as an
          // ExecutionException when checkTasks calls get().
          if (!retryStrategy.retryRequest(e)) {
            log.error("Policy evaluation for components failed", e);
            throw e;
          }
        }
      }

      return null;
    }
  }

  /**
   * Executes a policy evaluation by adding a new task
   *
   * @param assets List of file assets to be audited
   * @param repository Repository being audited
   */
  public void executeEvaluation(final List<Asset> assets,
                                final Repository repository)
      throws Exception
  {
    // Non-blocking pass first, so a failure from an earlier batch is thrown here before another
    // batch is queued.
    checkTasks(false);
    undoneFutures.add(threadPool.submit(new EvaluationTask(assets, repository)));
  }

  /**
   * Cancels the evaluations
   */
  public void cancelEvaluations() {
    for (Future<?> future : undoneFutures) {
      // cancel(true) interrupts tasks that are running; futures that already finished are not
      // affected.
      future.cancel(true);
    }
    undoneFutures.clear();
  }

  /**
   * Blocks until evaluation is complete
   */
  public void awaitCompletion()
      throws Exception
  {
    checkTasks(true);
  }

  /**
   * With wait false only finished futures are inspected and removed; with wait true each one is
   * waited on in submission order. Example: with A still running and B done, wait false skips A
   * and removes B.
   */
  private void checkTasks(final boolean wait)
      throws Exception
  {
    Iterator<Future<?>> it = undoneFutures.iterator();
    while (it.hasNext()) {
      Future<?> future = it.next();
      if (! future.isDone() && ! wait) {
        continue;
      }

      try {
        future.get(); // waits if necessary for a task to complete
        it.remove();
      }
      catch (ExecutionException e) {
        // Cancels every remaining future, including ones passed over earlier, then rethrows the
        // task's cause if it is an Exception or Error, otherwise the ExecutionException itself.
        cancelEvaluations();
        Throwables.propagateIfPossible(e.getCause(), Exception.class);
        throw e;
      }
      catch (InterruptedException e) {
        cancelEvaluations();
        // Interruption is turned into the scheduler's interrupted exception, keeping the original
        // as its cause.
        TaskInterruptedException tie = new TaskInterruptedException(e.toString(), false);
        tie.initCause(e);
        throw tie;
      }
    }
  }
}

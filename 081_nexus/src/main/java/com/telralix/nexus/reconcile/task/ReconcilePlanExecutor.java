/*
 * Runs the plan service in parallel and blocks until it is done. scheduleReconciliationWork gives
 * the service the task configuration, resets the shared cancellation token and creates a fresh
 * fixed pool. It submits the same service object once per thread from a pool thread that joins the
 * caller's task logger, then waits on every future before shutting the pool down.
 * cancelReconciliationWork only sets the token and does not cancel futures or interrupt threads.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.logging.task.TaskLogInfo;
import org.sonatype.nexus.logging.task.TaskLoggerFactory;
import org.sonatype.nexus.logging.task.TaskLoggerHelper;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.sonatype.nexus.thread.internal.MDCAwareCallable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the reconcile plan service on a fixed thread pool and waits for all workers to finish.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Scope("prototype")
public class ReconcilePlanExecutor
    extends ComponentSupport
{
  /**
   * Read once when the class loads, with a default of 4. A value of zero or less falls back to the
   * processor count, so -1 on an 8-core host gives 8 threads.
   */
  private static final int MAX_THREADS =
      SystemPropertiesHelper.getInteger("nexus.reconcile.plan.threadPoolSize", 4);

  private final ExecuteReconcilePlanService executeReconcilePlanService;

  private final CancellationToken cancellationToken;

  private final int maxTreads;

  /**
   * Holds maxTreads references to one service object, so every worker shares that object's state.
   */
  private final List<Callable<Boolean>> tasks = new ArrayList<>();

  /**
   * Assigned on a pool thread inside the async runnable; it is read only after join() returns.
   */
  private List<Future<Boolean>> futures;

  @Inject
  public ReconcilePlanExecutor(
      final ExecuteReconcilePlanService executeReconcilePlanService,
      final CancellationToken cancellationToken)
  {
    this.executeReconcilePlanService = executeReconcilePlanService;
    this.cancellationToken = cancellationToken;
    this.maxTreads = numberOfThreads();
  }

  public static int numberOfThreads() {
    return (MAX_THREADS > 0) ? MAX_THREADS : Runtime.getRuntime().availableProcessors();
  }

  public void scheduleReconciliationWork(final TaskConfiguration configuration) {
    executeReconcilePlanService.setTaskConfiguration(configuration);
    // Cleared before submission so that a cancel left over from an earlier run does not stop this
    // one.
    cancellationToken.resetCancellation();
    log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Reconciliation started");

    ExecutorService executorService =
        Executors.newFixedThreadPool(maxTreads, new NexusThreadFactory("Reconciliation", "Reconciliation", 1));

    // nCopies repeats the same instance; with 4 threads the single service is submitted four
    // times.
    tasks.addAll(Collections.nCopies(maxTreads, executeReconcilePlanService));

    // join() holds the caller until every worker is submitted and futures is set, which
    // waitAllTasksFinished depends on.
    runAsyncWithTaskLogger(
        () -> futures =
            tasks.stream().map(MDCAwareCallable::new).map(executorService::submit).collect(Collectors.toList()),
        executorService).join();
    waitAllTasksFinished();
    // Called only after every future has been waited on; the pool accepts no more work and its
    // threads can exit.
    executorService.shutdown();
    log.info(TaskLoggingMarkers.TASK_LOG_ONLY, "Reconciliation finished");
  }

  private void waitAllTasksFinished() {
    for (Future<Boolean> future : futures) {
      try {
        if (!future.isCancelled()) {
          // Blocks until the worker ends. A failure is logged with its cause and the loop moves to
          // the next future, so one failed worker never skips waiting on the rest.
          future.get();
        }
        else {
          log.info("Task was already cancelled");
        }
      }
      catch (InterruptedException e) {
        log.warn("Task was interrupted while waiting");
        // Restores the interrupt status the catch cleared, then continues with the remaining
        // futures.
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e) {
        log.error("Execution exception:", e.getCause());
      }
      catch (CancellationException e) {
        log.info("Task was cancelled.");
      }
    }
  }

  public void cancelReconciliationWork() {
    cancellationToken.requestCancellation();
  }

  private void startTaskLogging(final TaskLogInfo configuration) {
    TaskLoggerHelper.start(TaskLoggerFactory.create(this, log, configuration));
  }

  /**
   * Allows to run on async thread while still sharing the same task logger
   */
  protected CompletableFuture<Void> runAsyncWithTaskLogger(
      final Runnable runnable,
      final Executor executor)
  {
    // Captures the caller's logger discriminator on the calling thread. The pool thread joins that
    // logger before running, so its log lines land in the same task log.
    return CompletableFuture
        .completedFuture(TaskLoggerHelper.getCurrentTaskDiscriminator())
        .thenAcceptAsync(
            loggerDiscriminatorId -> {
              TaskLoggerHelper.joinTaskLogger(loggerDiscriminatorId);
              runnable.run();
            },
            executor);
  }
}

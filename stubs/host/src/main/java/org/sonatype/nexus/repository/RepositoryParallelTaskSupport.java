/*
 * Stand-in for the host's parallel repository task: the jobs a task makes per repository run on a pool of
 * concurrencyLimit threads, at most queueCapacity waiting (the maker waits for room); the run ends once all are done.
 */
package org.sonatype.nexus.repository;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;

public abstract class RepositoryParallelTaskSupport
    extends RepositoryTaskSupport
{
  private final int concurrencyLimit;

  private final int queueCapacity;

  protected RepositoryParallelTaskSupport(final int concurrencyLimit, final int queueCapacity) {
    this.concurrencyLimit = concurrencyLimit;
    this.queueCapacity = queueCapacity;
  }

  @Override
  protected Object execute() throws Exception {
    super.execute();
    return result();
  }

  @Override
  protected void execute(final Repository repository) {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(concurrencyLimit, concurrencyLimit, 0, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(queueCapacity), (job, pool) -> {
          try {
            pool.getQueue().put(job);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
          }
        });
    try (ProgressLogIntervalHelper progress = new ProgressLogIntervalHelper(log, 60);
         Stream<Runnable> jobs = jobStream(progress, repository)) {
      jobs.forEach(executor::execute);
      executor.shutdown();
      if (!executor.awaitTermination(1, TimeUnit.DAYS)) {
        throw new IllegalStateException("Jobs of " + getName() + " did not end");
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
    finally {
      executor.shutdownNow();
    }
  }

  protected abstract Stream<Runnable> jobStream(ProgressLogIntervalHelper progress, Repository repository);

  /**
   * What a run gives when all its jobs are done.
   */
  protected abstract Object result();
}

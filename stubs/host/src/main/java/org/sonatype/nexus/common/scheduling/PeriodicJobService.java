/*
 * Stand-in for the host's periodic jobs: runs jobs every few seconds on one shared thread, while used.
 */
package org.sonatype.nexus.common.scheduling;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class PeriodicJobService
    implements DisposableBean
{
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "periodic-jobs");
    thread.setDaemon(true);
    return thread;
  });

  public interface PeriodicJob
      extends AutoCloseable
  {
    @Override
    void close();

    /**
     * Stops the job (as close does).
     */
    default void cancel() {
      close();
    }
  }

  public void startUsing() {
  }

  public void stopUsing() {
  }

  public PeriodicJob schedule(final Runnable job, final int intervalSeconds) {
    ScheduledFuture<?> future = executor.scheduleWithFixedDelay(job, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    return () -> future.cancel(false);
  }

  @Override
  public void destroy() {
    executor.shutdownNow();
  }

  /**
   * Runs the job once, after the delay.
   */
  public void runOnce(final Runnable job, final int delaySeconds) {
    executor.schedule(job, delaySeconds, TimeUnit.SECONDS);
  }
}

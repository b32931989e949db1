/*
 * Stand-in for the host's task logging: logs a task's progress at most once per interval, with the time elapsed
 * since it was made.
 */
package org.sonatype.nexus.logging.task;

import java.time.Duration;

import org.slf4j.Logger;

import static org.sonatype.nexus.logging.task.TaskLoggingMarkers.TASK_LOG_ONLY;

public class ProgressLogIntervalHelper
    implements AutoCloseable
{
  private final Logger logger;

  private final long intervalMillis;

  private final long started = System.currentTimeMillis();

  private long lastLogged = started;

  public ProgressLogIntervalHelper(final Logger logger, final int intervalInSeconds) {
    this.logger = logger;
    this.intervalMillis = intervalInSeconds * 1000L;
  }

  /**
   * Logs the line when the interval has passed since the last one.
   */
  public void info(final String format, final Object... args) {
    long now = System.currentTimeMillis();
    synchronized (this) {
      if (now - lastLogged < intervalMillis) {
        return;
      }
      lastLogged = now;
    }
    logger.info(TASK_LOG_ONLY, format, args);
  }

  public Duration getElapsed() {
    return Duration.ofMillis(System.currentTimeMillis() - started);
  }

  @Override
  public void close() {
  }
}

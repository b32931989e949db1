/*
 * Stand-in for the host's task logging: the task log a thread writes to, named by its discriminator (kept in the
 * logging MDC so worker threads can join the log of the thread that started them).
 */
package org.sonatype.nexus.logging.task;

import javax.annotation.Nullable;

import org.slf4j.MDC;

public final class TaskLoggerHelper
{
  public static final String TASK_LOG_DISCRIMINATOR = "taskLogDiscriminator";

  private TaskLoggerHelper() {
  }

  public static void start(final String discriminator) {
    joinTaskLogger(discriminator);
  }

  @Nullable
  public static String getCurrentTaskDiscriminator() {
    return MDC.get(TASK_LOG_DISCRIMINATOR);
  }

  public static void joinTaskLogger(@Nullable final String discriminator) {
    if (discriminator == null) {
      MDC.remove(TASK_LOG_DISCRIMINATOR);
    }
    else {
      MDC.put(TASK_LOG_DISCRIMINATOR, discriminator);
    }
  }
}

/*
 * Stand-in for the older host's scheduler: a task handed to the scheduler.
 */
package org.sonatype.scheduling;

import java.util.concurrent.Callable;

public interface ScheduledTask<T>
{
  String getId();

  String getName();

  Callable<T> getTask();
}

/*
 * Stand-in for the older host's scheduler: makes task instances and runs them.
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

public interface NexusScheduler
{
  /**
   * A new instance of the task class, with its requirements injected.
   */
  <T> T createTaskInstance(Class<T> taskType);

  /**
   * Runs the task once, now, under the given name.
   */
  <T> void submit(String name, Callable<T> task);
}

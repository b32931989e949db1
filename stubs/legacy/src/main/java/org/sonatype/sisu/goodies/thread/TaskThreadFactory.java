/*
 * Stand-in for the older host's goodies library: makes daemon threads named after the tasks' owner, numbered.
 */
package org.sonatype.sisu.goodies.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;

public class TaskThreadFactory
    implements ThreadFactory
{
  private final String name;

  private final AtomicInteger counter = new AtomicInteger();

  public TaskThreadFactory(final String name) {
    this.name = checkNotNull(name);
  }

  @Override
  public Thread newThread(final Runnable task) {
    Thread thread = new Thread(task, name + "-" + counter.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}

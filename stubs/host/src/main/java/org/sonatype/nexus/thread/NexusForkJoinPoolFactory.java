/*
 * Stand-in for the host's thread helpers: fork-join pools whose threads are named by a prefix.
 */
package org.sonatype.nexus.thread;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public final class NexusForkJoinPoolFactory
{
  private NexusForkJoinPoolFactory() {
  }

  public static ForkJoinPool createForkJoinPool(final String threadNamePrefix) {
    return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), pool -> {
      ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
      thread.setName(threadNamePrefix + thread.getPoolIndex());
      return thread;
    }, null, false);
  }
}

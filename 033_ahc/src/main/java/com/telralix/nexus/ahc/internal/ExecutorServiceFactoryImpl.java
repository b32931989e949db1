/*
 * Builds a new fixed pool on each call: two daemon threads share a queue bounded at 100 tasks, and
 * a task offered when the queue is full is refused with a RejectedExecutionException.
 */
package com.telralix.nexus.ahc.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Executors of two threads for application analyses, refusing work past 100 waiting analyses.
 */
@Named
@Singleton
public class ExecutorServiceFactoryImpl
    implements ExecutorServiceFactory
{
  private static final int THREADS = 2;

  private static final int QUEUE_SIZE = 100;

  @Override
  public ExecutorService newExecutorService() {
    // The counter belongs to this executor, so thread names start again at application-analysis-1
    // in each new pool.
    AtomicInteger threads = new AtomicInteger();
    // Core and maximum sizes are equal, so no thread is ever ended by the zero keep-alive; with
    // two tasks running and 100 waiting, the 103rd is aborted unless one has finished.
    return new ThreadPoolExecutor(THREADS, THREADS, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(QUEUE_SIZE),
        runnable -> {
          Thread thread = new Thread(runnable, "application-analysis-" + threads.incrementAndGet());
          thread.setDaemon(true);
          return thread;
        },
        new ThreadPoolExecutor.AbortPolicy());
  }
}

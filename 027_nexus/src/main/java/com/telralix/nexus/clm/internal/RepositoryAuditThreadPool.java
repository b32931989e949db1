/*
 * Provides a shared, fixed-size executor for audit work, sized by the system property
 * nexus.firewall.audit.threadCount (default 10). Its queue holds as many tasks as there are
 * threads. Under CallerRunsPolicy, once every thread is busy and the queue is full, the submitting
 * thread runs the task itself, which slows producers. Example: with 10 threads and 10 queued
 * tasks, the next submit runs on the caller.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.thread.NexusThreadFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Repository audit task thread pool.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAuditThreadPool
{

  /**
   * Number of simultaneous threads used when processing repository audits.
   */
  private final int poolSize =
      SystemPropertiesHelper.getInteger("nexus.firewall.audit.threadCount", 10);

  /**
   * Core and maximum sizes are equal, so the pool never grows past poolSize.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
      poolSize,
      poolSize,
      30L,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>(poolSize),
      new NexusThreadFactory("fwa", "Firewall-Audit", 5, true),
      new ThreadPoolExecutor.CallerRunsPolicy());

  public RepositoryAuditThreadPool() {
    // Lets even core threads exit after 30 idle seconds, so an idle pool holds no threads.
    executor.allowCoreThreadTimeOut(true);
  }

  public <T> Future<T> submit(Callable<T> task) {
    return executor.submit(task);
  }
}

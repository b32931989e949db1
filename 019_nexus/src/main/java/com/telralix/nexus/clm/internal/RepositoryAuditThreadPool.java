/*
 * Shared pool that runs audit callables on a fixed number of threads, read from the
 * nexus.firewall.audit.threadCount system property with a default of 10.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.threads.NexusThreadFactory;
import org.sonatype.nexus.util.SystemPropertiesHelper;

@Named
@Singleton
public class RepositoryAuditThreadPool
{
  private final int poolSize;

  private final ThreadPoolExecutor executor;

  public RepositoryAuditThreadPool() {
    poolSize = SystemPropertiesHelper.getInteger("nexus.firewall.audit.threadCount", 10);
    // The queue holds as many tasks as there are threads, so with 10 threads a submission made
    // while all 10 are busy and 10 are waiting runs on the submitting thread through
    // CallerRunsPolicy, slowing the submitter instead of being rejected.
    executor = new ThreadPoolExecutor(
        poolSize,
        poolSize,
        30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(poolSize),
        new NexusThreadFactory("fwa", "Firewall-Audit", 5, true),
        new ThreadPoolExecutor.CallerRunsPolicy()
    );
    // Core threads also exit after 30 seconds idle, so an unused pool keeps no threads alive.
    executor.allowCoreThreadTimeOut(true);
  }

  public <T> Future<T> submit(final Callable<T> task) {
    return executor.submit(task);
  }
}

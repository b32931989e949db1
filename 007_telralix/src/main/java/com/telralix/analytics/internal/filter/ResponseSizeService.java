/*
 * Accumulates response byte counts in memory and drains them into the raw metric store on a timer.
 * record() only adds to an atomic counter, so any request thread may call it at any time. Once
 * started, a periodic job flushes every FLUSH_SECONDS. Stopping closes the job and flushes once
 * more, so bytes recorded since the last periodic run are still written.
 */
package com.telralix.analytics.internal.filter;

import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.internal.AnalyticsConstants.RESPONSE_SIZE_KEY;

/**
 * Adds up the bytes of the responses served (egress) and writes the sum to the metric store once a minute, as
 * "response_size_data".
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class ResponseSizeService
    extends StateGuardLifecycleSupport
{
  private static final int FLUSH_SECONDS = 60;

  /**
   * Bytes counted since the last flush. Because flush uses getAndSet(0), each recorded byte lands
   * in exactly one write, even when record races with a flush.
   */
  private final AtomicLong bytes = new AtomicLong();

  private final MetricStore metricStore;

  private final PeriodicJobService jobService;

  /**
   * Assigned by doStart and closed by doStop.
   */
  private PeriodicJob flushJob;

  @Autowired
  public ResponseSizeService(final MetricStore metricStore, final PeriodicJobService jobService) {
    this.metricStore = checkNotNull(metricStore);
    this.jobService = checkNotNull(jobService);
  }

  public void record(final long size) {
    bytes.addAndGet(size);
  }

  @Override
  protected void doStart() {
    flushJob = jobService.schedule(this::flush, FLUSH_SECONDS);
  }

  @Override
  protected void doStop() {
    flushJob.close();
    flush();
  }

  private void flush() {
    long size = bytes.getAndSet(0);
    // A minute with no traffic writes no row. The raw table only holds intervals that saw egress,
    // and sums simply skip the empty ones.
    if (size > 0) {
      metricStore.addMetricData(RESPONSE_SIZE_KEY, size, OffsetDateTime.now());
    }
  }
}

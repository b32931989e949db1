/*
 * Stand-in for the host's blob store metrics kept in the metrics store: a store records each blob added or
 * removed; the changes are flushed to the metrics store every few seconds and when stopped.
 */
package org.sonatype.nexus.blobstore.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsEntity;
import org.sonatype.nexus.blobstore.api.metrics.BlobStoreMetricsStore;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;

public abstract class DatastoreBlobStoreMetricsServiceSupport<B extends BlobStore>
    extends LifecycleSupport
{
  protected final int metricsFlushPeriodSeconds;

  protected final PeriodicJobService jobService;

  protected final BlobStoreMetricsStore blobStoreMetricsStore;

  protected B blobStore;

  private final AtomicLong blobCount = new AtomicLong();

  private final AtomicLong totalSize = new AtomicLong();

  private PeriodicJob flushJob;

  protected DatastoreBlobStoreMetricsServiceSupport(
      final int metricsFlushPeriodSeconds,
      final PeriodicJobService jobService,
      final BlobStoreMetricsStore blobStoreMetricsStore)
  {
    this.metricsFlushPeriodSeconds = metricsFlushPeriodSeconds;
    this.jobService = jobService;
    this.blobStoreMetricsStore = blobStoreMetricsStore;
  }

  public void init(final B blobStore) {
    this.blobStore = blobStore;
  }

  public abstract BlobStoreMetrics getMetrics();

  public void recordAddition(final long size) {
    blobCount.incrementAndGet();
    totalSize.addAndGet(size);
  }

  public void recordDeletion(final long size) {
    blobCount.decrementAndGet();
    totalSize.addAndGet(-size);
  }

  @Override
  protected void doStart() throws Exception {
    jobService.startUsing();
    flushJob = jobService.schedule(this::flush, metricsFlushPeriodSeconds);
  }

  @Override
  protected void doStop() throws Exception {
    flushJob.close();
    flush();
    jobService.stopUsing();
  }

  /**
   * Adds the changes recorded since the last flush to the metrics store.
   */
  public void flush() {
    long count = blobCount.getAndSet(0);
    long size = totalSize.getAndSet(0);
    if (count != 0 || size != 0) {
      blobStoreMetricsStore.updateMetrics(new BlobStoreMetricsEntity()
          .setBlobStoreName(blobStore.getBlobStoreConfiguration().getName()).setBlobCount(count).setTotalSize(size));
    }
  }
}

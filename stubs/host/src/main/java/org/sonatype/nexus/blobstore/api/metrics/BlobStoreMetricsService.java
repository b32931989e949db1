/*
 * Stand-in for the host's blob store metrics: counts the blobs and bytes a store added and removed.
 */
package org.sonatype.nexus.blobstore.api.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;

public class BlobStoreMetricsService<T>
{
  private final AtomicLong blobCount = new AtomicLong();

  private final AtomicLong totalSize = new AtomicLong();

  public void recordAddition(final long size) {
    blobCount.incrementAndGet();
    totalSize.addAndGet(size);
  }

  public void recordDeletion(final long size) {
    blobCount.decrementAndGet();
    totalSize.addAndGet(-size);
  }

  public BlobStoreMetrics getMetrics() {
    return new BlobStoreMetrics(blobCount.get(), totalSize.get());
  }
}

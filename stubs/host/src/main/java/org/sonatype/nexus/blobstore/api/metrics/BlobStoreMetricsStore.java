/*
 * Stand-in for the host's blob store metrics store: the blob count and total size per blob store, held in memory.
 */
package org.sonatype.nexus.blobstore.api.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class BlobStoreMetricsStore
{
  private final Map<String, BlobStoreMetricsEntity> metrics = new ConcurrentHashMap<>();

  /**
   * The counts of the store, zero when none were recorded.
   */
  public BlobStoreMetricsEntity get(final String blobStoreName) {
    BlobStoreMetricsEntity entity = metrics.get(blobStoreName);
    return new BlobStoreMetricsEntity().setBlobStoreName(blobStoreName)
        .setBlobCount(entity == null ? 0 : entity.getBlobCount())
        .setTotalSize(entity == null ? 0 : entity.getTotalSize());
  }

  /**
   * Adds the change (counts may be negative) to the store's counts.
   */
  public void updateMetrics(final BlobStoreMetricsEntity change) {
    metrics.merge(change.getBlobStoreName(), change, (old, delta) -> new BlobStoreMetricsEntity()
        .setBlobStoreName(old.getBlobStoreName())
        .setBlobCount(old.getBlobCount() + delta.getBlobCount())
        .setTotalSize(old.getTotalSize() + delta.getTotalSize()));
  }

  public void remove(final String blobStoreName) {
    metrics.remove(blobStoreName);
  }
}

/*
 * Stand-in for the host's blob store API: metrics summed up from parts (for example per properties file), with
 * the free space per file store.
 */
package org.sonatype.nexus.blobstore;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;

public class AccumulatingBlobStoreMetrics
    extends BlobStoreMetrics
{
  private final long blobCount;

  private final long totalSize;

  private final Map<String, Long> availableSpaceByFileStore;

  private final boolean unlimited;

  public AccumulatingBlobStoreMetrics(
      final long blobCount,
      final long totalSize,
      final Map<String, Long> availableSpaceByFileStore,
      final boolean unlimited)
  {
    super(blobCount, totalSize);
    this.blobCount = blobCount;
    this.totalSize = totalSize;
    this.availableSpaceByFileStore = new HashMap<>(availableSpaceByFileStore);
    this.unlimited = unlimited;
  }

  /**
   * These metrics with the part's added.
   */
  public AccumulatingBlobStoreMetrics plus(final long blobCount, final long totalSize) {
    return new AccumulatingBlobStoreMetrics(this.blobCount + blobCount, this.totalSize + totalSize,
        availableSpaceByFileStore, unlimited);
  }

  @Override
  public long getBlobCount() {
    return blobCount;
  }

  @Override
  public long getTotalSize() {
    return totalSize;
  }

  @Override
  public long getAvailableSpace() {
    return availableSpaceByFileStore.values().stream().mapToLong(Long::longValue).max().orElse(0);
  }

  @Override
  public boolean isUnlimited() {
    return unlimited;
  }

  public Map<String, Long> getAvailableSpaceByFileStore() {
    return Map.copyOf(availableSpaceByFileStore);
  }
}

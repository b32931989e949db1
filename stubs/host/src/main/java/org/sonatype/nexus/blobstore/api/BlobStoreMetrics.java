/*
 * Stand-in for the host's blob store API: how many blobs a store holds and their total size.
 */
package org.sonatype.nexus.blobstore.api;

public class BlobStoreMetrics
{
  private final long blobCount;

  private final long totalSize;

  private final long availableSpace;

  private final boolean unlimited;

  /**
   * Metrics of a store whose free space is not known (taken as unlimited).
   */
  public BlobStoreMetrics(final long blobCount, final long totalSize) {
    this(blobCount, totalSize, Long.MAX_VALUE, true);
  }

  public BlobStoreMetrics(final long blobCount, final long totalSize, final long availableSpace,
                          final boolean unlimited)
  {
    this.blobCount = blobCount;
    this.totalSize = totalSize;
    this.availableSpace = availableSpace;
    this.unlimited = unlimited;
  }

  /**
   * The bytes the store may still take.
   */
  public long getAvailableSpace() {
    return availableSpace;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public long getBlobCount() {
    return blobCount;
  }

  public long getTotalSize() {
    return totalSize;
  }
}

/*
 * Stand-in for the host's blob store metrics store: the counts of one blob store, or a change of them.
 */
package org.sonatype.nexus.blobstore.api.metrics;

public class BlobStoreMetricsEntity
{
  private String blobStoreName;

  private long blobCount;

  private long totalSize;

  public String getBlobStoreName() {
    return blobStoreName;
  }

  public BlobStoreMetricsEntity setBlobStoreName(final String blobStoreName) {
    this.blobStoreName = blobStoreName;
    return this;
  }

  public long getBlobCount() {
    return blobCount;
  }

  public BlobStoreMetricsEntity setBlobCount(final long blobCount) {
    this.blobCount = blobCount;
    return this;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public BlobStoreMetricsEntity setTotalSize(final long totalSize) {
    this.totalSize = totalSize;
    return this;
  }
}

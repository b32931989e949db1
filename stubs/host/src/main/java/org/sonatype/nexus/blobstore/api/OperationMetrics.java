/*
 * Stand-in for the host's blob store API: the counts of one kind of operation of a blob store.
 */
package org.sonatype.nexus.blobstore.api;

public class OperationMetrics
{
  private final long successfulRequests;

  private final long errorRequests;

  private final long timeOnRequests;

  private final long blobSize;

  public OperationMetrics(final long successfulRequests, final long errorRequests, final long timeOnRequests,
                          final long blobSize)
  {
    this.successfulRequests = successfulRequests;
    this.errorRequests = errorRequests;
    this.timeOnRequests = timeOnRequests;
    this.blobSize = blobSize;
  }

  public long getSuccessfulRequests() {
    return successfulRequests;
  }

  public long getErrorRequests() {
    return errorRequests;
  }

  public long getTimeOnRequests() {
    return timeOnRequests;
  }

  public long getBlobSize() {
    return blobSize;
  }
}

/*
 * Stand-in for the host's blob store API: a store's metrics cannot be had (for example its remote is unreachable).
 */
package org.sonatype.nexus.blobstore;

public class BlobStoreMetricsNotAvailableException
    extends Exception
{
  public BlobStoreMetricsNotAvailableException(final Throwable cause) {
    super(cause);
  }
}

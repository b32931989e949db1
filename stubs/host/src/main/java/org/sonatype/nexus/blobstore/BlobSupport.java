/*
 * Stand-in for the host's blob base: a blob that may be stale (a soft-delete marker rather than live content).
 */
package org.sonatype.nexus.blobstore;

import org.sonatype.nexus.blobstore.api.Blob;

public abstract class BlobSupport
    implements Blob
{
  private volatile boolean stale;

  public boolean isStale() {
    return stale;
  }

  public void markStale() {
    stale = true;
  }
}

/*
 * Stand-in for the host's blob base: a blob that may be stale (a soft-delete marker rather than live content);
 * the stand-in's stores keep no soft-delete markers.
 */
package org.sonatype.nexus.blobstore;

import org.sonatype.nexus.blobstore.api.Blob;

public abstract class BlobSupport
    implements Blob
{
  public boolean isStale() {
    return false;
  }
}

/*
 * Stand-in for the host's repository API: an asset's blob is gone from its blob store.
 */
package org.sonatype.nexus.repository;

import org.sonatype.nexus.blobstore.api.BlobRef;

public class MissingBlobException
    extends RuntimeException
{
  private final BlobRef blobRef;

  public MissingBlobException(final BlobRef blobRef) {
    super("Blob " + blobRef + " is missing");
    this.blobRef = blobRef;
  }

  public BlobRef getBlobRef() {
    return blobRef;
  }
}

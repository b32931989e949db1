/*
 * Stand-in for the host's blob store API: a blob could not be stored or read.
 */
package org.sonatype.nexus.blobstore.api;

public class BlobStoreException
    extends RuntimeException
{
  private final BlobId blobId;

  public BlobStoreException(final String message, final BlobId blobId) {
    super(message);
    this.blobId = blobId;
  }

  public BlobStoreException(final String message, final Throwable cause, final BlobId blobId) {
    super(message, cause);
    this.blobId = blobId;
  }

  public BlobId getBlobId() {
    return blobId;
  }
}

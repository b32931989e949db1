/*
 * Stand-in for the host's blob store API: a blob's bytes could not be read.
 */
package org.sonatype.nexus.blobstore.api;

public class BlobInputStreamException
    extends BlobStoreException
{
  public BlobInputStreamException(final String message, final Throwable cause, final BlobId blobId) {
    super(message, cause, blobId);
  }
}

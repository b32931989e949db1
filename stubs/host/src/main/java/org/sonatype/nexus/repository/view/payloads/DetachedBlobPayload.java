/*
 * Stand-in for the host's payloads: the bytes of a stored blob that no asset holds (yet).
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.view.Payload;

public class DetachedBlobPayload
    implements Payload
{
  private final Blob blob;

  public DetachedBlobPayload(final Blob blob) {
    this.blob = blob;
  }

  @Override
  public InputStream openInputStream() {
    return blob.getInputStream();
  }

  @Override
  public long getSize() {
    return blob.getMetrics().getContentSize();
  }

  @Override
  public String getContentType() {
    return blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER);
  }
}

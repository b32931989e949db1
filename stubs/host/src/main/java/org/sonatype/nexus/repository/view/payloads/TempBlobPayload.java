/*
 * Stand-in for the host's payloads: the bytes of a temporary blob.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

public class TempBlobPayload
    implements Payload
{
  private final TempBlob tempBlob;

  private final String contentType;

  public TempBlobPayload(final TempBlob tempBlob, @Nullable final String contentType) {
    this.tempBlob = tempBlob;
    this.contentType = contentType;
  }

  public TempBlobPayload(final TempBlob tempBlob) {
    this(tempBlob, null);
  }

  public TempBlob getTempBlob() {
    return tempBlob;
  }

  @Override
  public InputStream openInputStream() {
    return tempBlob.get();
  }

  @Override
  public long getSize() {
    return tempBlob.getBlob().getMetrics().getContentSize();
  }

  @Override
  public String getContentType() {
    return contentType;
  }
}

/*
 * Stand-in for the host's payloads: bytes read from a stream supplier, each read opening a new stream.
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

public class StreamPayload
    implements Payload
{
  @FunctionalInterface
  public interface InputStreamSupplier
  {
    InputStream get() throws IOException;
  }

  private final InputStreamSupplier supplier;

  private final long size;

  private final String contentType;

  public StreamPayload(final InputStreamSupplier supplier, final long size, @Nullable final String contentType) {
    this.supplier = supplier;
    this.size = size;
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return supplier.get();
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public String getContentType() {
    return contentType;
  }
}

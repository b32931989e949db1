/*
 * Stand-in for Restlet 1.x (no registry serves it): a response body read from a stream.
 */
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

public class InputRepresentation
{
  public static final long UNKNOWN_SIZE = -1L;

  private final InputStream stream;

  private final MediaType mediaType;

  private long size;

  private boolean available;

  public InputRepresentation(final InputStream stream, final MediaType mediaType, final long size) {
    this.stream = stream;
    this.mediaType = mediaType;
    this.size = size;
  }

  public InputStream getStream() throws IOException {
    return stream;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public long getSize() {
    return size;
  }

  public void setSize(final long size) {
    this.size = size;
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(final boolean available) {
    this.available = available;
  }

  /**
   * Copies the stream to the client and closes it.
   */
  public void write(final OutputStream outputStream) throws IOException {
    try (InputStream in = getStream()) {
      in.transferTo(outputStream);
    }
  }
}

/*
 * Stand-in for the older host's REST layer: an answer streaming the content of a file item.
 */
package org.sonatype.nexus.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.resource.Representation;
import org.sonatype.nexus.proxy.item.StorageFileItem;

public class StorageFileItemRepresentation
    extends Representation
{
  private final StorageFileItem item;

  /**
   * Unlike the host's representation, this stub sets no size, modification date or tag; only the
   * media type comes from the item.
   */
  public StorageFileItemRepresentation(final StorageFileItem item) {
    this.item = item;
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.valueOf(item.getMimeType() != null ? item.getMimeType() : "application/octet-stream");
  }

  @Override
  public String getText() throws IOException {
    try (InputStream in = item.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public void write(final OutputStream outputStream) throws IOException {
    try (InputStream in = item.getInputStream()) {
      in.transferTo(outputStream);
    }
  }
}

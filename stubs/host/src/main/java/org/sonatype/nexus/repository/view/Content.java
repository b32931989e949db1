/*
 * Stand-in for the host's view API: a payload with attributes (last modified, etag, cache info, the asset).
 */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.sonatype.nexus.common.collect.AttributesMap;

public class Content
    implements Payload
{
  public static final String CONTENT_LAST_MODIFIED = "last_modified";

  public static final String CONTENT_ETAG = "etag";

  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this.payload = payload;
    this.attributes = new AttributesMap();
  }

  /**
   * The content's attributes with another payload.
   */
  public Content(final Content content, final Payload payload) {
    this.payload = payload;
    this.attributes = new AttributesMap(new HashMap<>(content.getAttributes().backing()));
  }

  public Payload getPayload() {
    return payload;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  @Override
  public void close() throws IOException {
    payload.close();
  }
}

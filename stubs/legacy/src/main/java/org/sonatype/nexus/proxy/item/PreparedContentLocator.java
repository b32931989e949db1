/*
 * Stand-in for the older host's proxy API: content given as an open stream, readable once.
 */
package org.sonatype.nexus.proxy.item;

import java.io.InputStream;

public class PreparedContentLocator
    implements ContentLocator
{
  private final InputStream content;

  private final String mimeType;

  public PreparedContentLocator(final InputStream content, final String mimeType) {
    this.content = content;
    this.mimeType = mimeType;
  }

  @Override
  public InputStream getContent() {
    return content;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }

  @Override
  public boolean isReusable() {
    return false;
  }
}

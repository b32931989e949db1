/*
 * Stand-in for the older host's API: a stream of content with its media type.
 */
package org.sonatype.nexus;

import java.io.InputStream;

public class NexusStreamResponse
{
  private String mimeType;

  private InputStream inputStream;

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(final String mimeType) {
    this.mimeType = mimeType;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public void setInputStream(final InputStream inputStream) {
    this.inputStream = inputStream;
  }
}

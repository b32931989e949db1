/*
 * Stand-in for the older host's REST layer: a static resource served from the plugin's classpath.
 */
package org.sonatype.nexus.plugins.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DefaultStaticResource
    implements StaticResource
{
  private final URL url;

  private final String path;

  private final String contentType;

  public DefaultStaticResource(final URL url, final String path, final String contentType) {
    this.url = url;
    this.path = path;
    this.contentType = contentType;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    if (url == null) {
      throw new IOException("Resource not found: " + path);
    }
    return url.openStream();
  }
}

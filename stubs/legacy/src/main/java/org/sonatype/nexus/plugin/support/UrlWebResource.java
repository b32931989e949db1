/*
 * Stand-in for the older host's plugin API: a web resource read from a URL (typically a classpath
 * resource).
 */
package org.sonatype.nexus.plugin.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.sonatype.nexus.web.WebResource;

import static com.google.common.base.Preconditions.checkNotNull;

public class UrlWebResource
    implements WebResource
{
  private final URL url;

  private final String path;

  private final String contentType;

  public UrlWebResource(final URL url, final String path, final String contentType) {
    this.url = checkNotNull(url);
    this.path = checkNotNull(path);
    this.contentType = contentType;
  }

  @Override
  public boolean isCacheable() {
    return true;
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
  public long getSize() {
    try {
      return url.openConnection().getContentLengthLong();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public long getLastModified() {
    try {
      return url.openConnection().getLastModified();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return url.openStream();
  }
}

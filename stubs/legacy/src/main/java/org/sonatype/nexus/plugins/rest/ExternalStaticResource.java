/*
 * Stand-in for the older host's REST layer: a static resource served from a file outside the
 * plugin.
 */
package org.sonatype.nexus.plugins.rest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class ExternalStaticResource
    implements StaticResource
{
  private final File file;

  private final String path;

  private final String contentType;

  public ExternalStaticResource(final File file, final String path, final String contentType) {
    this.file = file;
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
    return Files.newInputStream(file.toPath());
  }
}

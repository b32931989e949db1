/*
 * Stand-in for the older host's web layer: content the server serves at a path.
 */
package org.sonatype.nexus.web;

import java.io.IOException;
import java.io.InputStream;

public interface WebResource
{
  boolean isCacheable();

  String getPath();

  String getContentType();

  long getSize();

  long getLastModified();

  InputStream getInputStream() throws IOException;
}

/*
 * Stand-in for the older host's REST layer: a static file a plugin contributes to the web UI.
 */
package org.sonatype.nexus.plugins.rest;

import java.io.IOException;
import java.io.InputStream;

public interface StaticResource
{
  String getPath();

  String getContentType();

  InputStream getInputStream() throws IOException;
}

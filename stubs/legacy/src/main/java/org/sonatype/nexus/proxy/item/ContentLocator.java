/*
 * Stand-in for the older host's proxy API: where the content of a file item comes from.
 */
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;

public interface ContentLocator
{
  InputStream getContent() throws IOException;

  String getMimeType();

  /**
   * True when getContent may be called more than once.
   */
  boolean isReusable();
}

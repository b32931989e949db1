package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

import java.io.File;
import java.io.IOException;

/**
 * Format an event message as a line of text.
 *
 */
public interface FileEventFormat
{
  String getFileExtension();

  /**
   * When append is true, writing continues in the existing file rather than replacing it.
   */
  FeedWriter createWriter(final String id, final File file, final boolean append) throws IOException;

  String format(final EventMessage event);
}

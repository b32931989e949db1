/*
 * Writes a BasicFormat feed file. The header is a CREATED marker block and a blank line, then
 * comes one formatted line per event, and the footer is a blank line and a PUBLISHED marker block.
 * Each marker block is "#"-prefixed comment lines carrying the feed ID, the marker type and the
 * current date.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NonNls;

/**
 * {@link FeedWriter} for {@link BasicFormat} format.
 *
 */
public class BasicFormatFeedWriter
    extends FeedWriter
{
  @NonNls
  public static final String CREATED = "CREATED";

  @NonNls
  public static final String PUBLISHED = "PUBLISHED";

  private final BasicFormat format;

  public BasicFormatFeedWriter(final BasicFormat format, final String id, final File file, final boolean append)
      throws IOException
  {
    super(id, file, append);
    this.format = format;
  }

  public void comment() {
    println("#");
  }

  /**
   * Here format is the printf pattern parameter, which shadows the BasicFormat field; "%n" ends
   * the line.
   */
  public void comment(final String format, Object... args) {
    format("# " + format + "%n", args);
  }

  private void marker(final String type) {
    comment();
    comment("%s %s %s", getId(), type, new Date());
    comment();
  }

  @Override
  protected void writeHeader() {
    marker(CREATED);
    println();
  }

  @Override
  public void write(final EventMessage event) {
    println(format.format(event));
  }

  @Override
  protected void writeFooter() {
    println();
    marker(PUBLISHED);
  }
}

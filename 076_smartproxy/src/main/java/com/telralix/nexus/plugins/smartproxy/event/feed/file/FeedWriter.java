package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Writes the events of one feed to its staged file, a line each in the format's shape. A new file starts with
 * the header; a re-opened one is appended to as it is. Closing writes the footer.
 */
public abstract class FeedWriter
{
  private final String id;

  private final File file;

  private final PrintWriter writer;

  public FeedWriter(final String id, final File file, final boolean append) throws IOException {
    this.id = checkNotNull(id);
    this.file = checkNotNull(file);
    this.writer = new PrintWriter(new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)));
    if (!append) {
      writeHeader();
    }
  }

  public String getId() {
    return id;
  }

  public File getFile() {
    return file;
  }

  protected void println() {
    writer.println();
  }

  protected void println(final String line) {
    writer.println(line);
  }

  protected void format(final String format, final Object... args) {
    writer.format(format, args);
  }

  protected void writeHeader() {
  }

  protected void writeFooter() {
  }

  public abstract void write(EventMessage event);

  /**
   * Writes the footer and closes the file; fails when anything could not be written.
   */
  public void close() throws IOException {
    writeFooter();
    writer.close();
    if (writer.checkError()) {
      throw new IOException("Failed to write feed file: " + file);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id='" + id + "', file=" + file + '}';
  }
}

/*
 * Stand-in for the host's downloads: files made for a user to download once (support zips and the like), fetched
 * by name with an authentication ticket.
 */
package org.sonatype.nexus.common.wonderland;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DownloadService
{
  class Download
  {
    private final long length;

    private final InputStream bytes;

    public Download(final long length, final InputStream bytes) {
      this.length = length;
      this.bytes = bytes;
    }

    public long getLength() {
      return length;
    }

    public InputStream getBytes() {
      return bytes;
    }
  }

  /**
   * The download of the name, null when there is none.
   *
   * @throws IllegalArgumentException when the ticket is refused
   */
  Download get(String name, String authTicket) throws IOException;

  /**
   * Moves the file into the downloads under the name; answers where it is kept.
   */
  String move(File source, String name) throws IOException;

  /**
   * A name not used yet that starts with the prefix.
   */
  String uniqueName(String prefix);
}

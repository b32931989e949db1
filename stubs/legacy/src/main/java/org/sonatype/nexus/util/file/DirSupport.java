/*
 * Stand-in for the older host's file utilities.
 */
package org.sonatype.nexus.util.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DirSupport
{
  private DirSupport() {
  }

  /**
   * Creates the directory with its missing parents; an existing directory is left as it is.
   */
  public static void mkdir(final Path dir) throws IOException {
    Files.createDirectories(dir);
  }
}

/*
 * Stand-in for the host's import helpers: the file name at the end of a path.
 */
package org.sonatype.nexus.repository.importtask;

public final class AssetPathUtils
{
  private AssetPathUtils() {
  }

  public static String extractFilename(final String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }
}

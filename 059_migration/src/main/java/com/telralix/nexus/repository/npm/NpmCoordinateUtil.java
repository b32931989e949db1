package com.telralix.nexus.repository.npm;

/**
 * Coordinates of npm packages read from their paths.
 */
public final class NpmCoordinateUtil
{
  private static final String TARBALL_SEPARATOR = "/-/";

  private static final String TARBALL_EXTENSION = ".tgz";

  private NpmCoordinateUtil() {
  }

  /**
   * The version of a tarball path: "@scope/foo/-/foo-1.0.0.tgz" gives "1.0.0".
   */
  public static String extractVersion(final String path) {
    int separator = path.lastIndexOf(TARBALL_SEPARATOR);
    String packageName = path.substring(path.lastIndexOf('/', separator - 1) + 1, separator);
    String fileName = path.substring(separator + TARBALL_SEPARATOR.length());
    return fileName.substring(packageName.length() + 1, fileName.length() - TARBALL_EXTENSION.length());
  }
}

/*
 * Stand-in for the older host's repository API: maps a path of a repository layout to Maven
 * coordinates.
 */
package org.sonatype.nexus.proxy.maven.gav;

public interface GavCalculator
{
  /**
   * The coordinates of the path, or null when the path is no artifact of the layout.
   */
  Gav pathToGav(String path);

  /**
   * The path of the coordinates in the layout.
   */
  String gavToPath(Gav gav);
}

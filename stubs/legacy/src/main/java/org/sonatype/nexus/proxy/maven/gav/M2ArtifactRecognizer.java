/*
 * Stand-in for the older host's repository API: tells the kinds of files in a Maven 2 layout by their path.
 */
package org.sonatype.nexus.proxy.maven.gav;

public class M2ArtifactRecognizer
{
  public static boolean isChecksum(final String path) {
    return path.endsWith(".sha1") || path.endsWith(".md5");
  }

  public static boolean isMetadata(final String path) {
    String name = path.substring(path.lastIndexOf('/') + 1);
    return name.startsWith("maven-metadata.xml");
  }
}

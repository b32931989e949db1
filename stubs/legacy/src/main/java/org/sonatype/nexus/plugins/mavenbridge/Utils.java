/*
 * Stand-in for the older host's Maven bridge: helpers between the host's coordinates and the
 * resolver's.
 */
package org.sonatype.nexus.plugins.mavenbridge;

import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.nexus.proxy.maven.gav.Gav;

public final class Utils
{
  private Utils() {
  }

  /**
   * A dependency on the coordinates in the scope; an artifact with no extension is a "jar".
   */
  public static Dependency createDependencyFromGav(final Gav gav, final String scope) {
    String extension = gav.getExtension() == null ? "jar" : gav.getExtension();
    return new Dependency(new DefaultArtifact(gav.getGroupId(), gav.getArtifactId(), gav.getClassifier(), extension,
        gav.getVersion()), scope);
  }
}

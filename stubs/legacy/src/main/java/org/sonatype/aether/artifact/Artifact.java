/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): the coordinates of
 * an artifact.
 */
package org.sonatype.aether.artifact;

public interface Artifact
{
  String getGroupId();

  String getArtifactId();

  String getVersion();

  String getClassifier();

  String getExtension();
}

/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): an artifact made
 * from its coordinates.
 */
package org.sonatype.aether.util.artifact;

import org.sonatype.aether.artifact.Artifact;

public class DefaultArtifact
    implements Artifact
{
  private final String groupId;

  private final String artifactId;

  private final String classifier;

  private final String extension;

  private final String version;

  public DefaultArtifact(final String groupId, final String artifactId, final String classifier,
                         final String extension, final String version)
  {
    // Unlike Aether's DefaultArtifact, which turns every null coordinate into an empty string,
    // this stub keeps a null group, artifact id or version as null.
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.classifier = classifier == null ? "" : classifier;
    this.extension = extension == null ? "" : extension;
    this.version = version;
  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  @Override
  public String getArtifactId() {
    return artifactId;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getClassifier() {
    return classifier;
  }

  @Override
  public String getExtension() {
    return extension;
  }

  @Override
  public String toString() {
    return groupId + ':' + artifactId + ':' + extension + (classifier.isEmpty() ? "" : ':' + classifier) + ':' + version;
  }
}

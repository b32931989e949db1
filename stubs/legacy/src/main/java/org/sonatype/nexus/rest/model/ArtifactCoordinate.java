/*
 * Stand-in for the older host's REST model: the Maven coordinate of an uploaded or resolved artifact.
 */
package org.sonatype.nexus.rest.model;

public class ArtifactCoordinate
    implements java.io.Serializable
{
  private String groupId;

  private String artifactId;

  private String version;

  private String classifier;

  private String packaging;

  private String extension;

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(final String groupId) {
    this.groupId = groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public void setArtifactId(final String artifactId) {
    this.artifactId = artifactId;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public String getClassifier() {
    return classifier;
  }

  public void setClassifier(final String classifier) {
    this.classifier = classifier;
  }

  public String getPackaging() {
    return packaging;
  }

  public void setPackaging(final String packaging) {
    this.packaging = packaging;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }
}

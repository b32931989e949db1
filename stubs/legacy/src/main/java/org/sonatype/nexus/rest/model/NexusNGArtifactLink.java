/*
 * Stand-in for the older host's REST model: one file of an artifact hit (classifier and extension).
 */
package org.sonatype.nexus.rest.model;

public class NexusNGArtifactLink
{
  private String classifier;

  private String extension;

  public String getClassifier() {
    return classifier;
  }

  public void setClassifier(final String classifier) {
    this.classifier = classifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }
}

/*
 * Stand-in for the older host's REST model: an artifact found by a search, with its download links.
 */
package org.sonatype.nexus.rest.model;

public class NexusArtifact
{
  private String resourceURI;

  private String groupId;

  private String artifactId;

  private String version;

  private String classifier;

  private String packaging;

  private String extension;

  private String repoId;

  private String contextId;

  private String pomLink;

  private String artifactLink;

  public String getResourceURI() {
    return resourceURI;
  }

  public void setResourceURI(final String resourceURI) {
    this.resourceURI = resourceURI;
  }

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

  public String getRepoId() {
    return repoId;
  }

  public void setRepoId(final String repoId) {
    this.repoId = repoId;
  }

  public String getContextId() {
    return contextId;
  }

  public void setContextId(final String contextId) {
    this.contextId = contextId;
  }

  public String getPomLink() {
    return pomLink;
  }

  public void setPomLink(final String pomLink) {
    this.pomLink = pomLink;
  }

  public String getArtifactLink() {
    return artifactLink;
  }

  public void setArtifactLink(final String artifactLink) {
    this.artifactLink = artifactLink;
  }
}

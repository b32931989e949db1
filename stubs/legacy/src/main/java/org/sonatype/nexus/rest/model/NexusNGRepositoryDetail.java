/*
 * Stand-in for the older host's REST model: a repository the found artifacts are in.
 */
package org.sonatype.nexus.rest.model;

public class NexusNGRepositoryDetail
{
  private String repositoryId;

  private String repositoryName;

  private String repositoryContentClass;

  private String repositoryKind;

  private String repositoryPolicy;

  private String repositoryURL;

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRepositoryContentClass() {
    return repositoryContentClass;
  }

  public void setRepositoryContentClass(final String repositoryContentClass) {
    this.repositoryContentClass = repositoryContentClass;
  }

  public String getRepositoryKind() {
    return repositoryKind;
  }

  public void setRepositoryKind(final String repositoryKind) {
    this.repositoryKind = repositoryKind;
  }

  public String getRepositoryPolicy() {
    return repositoryPolicy;
  }

  public void setRepositoryPolicy(final String repositoryPolicy) {
    this.repositoryPolicy = repositoryPolicy;
  }

  public String getRepositoryURL() {
    return repositoryURL;
  }

  public void setRepositoryURL(final String repositoryURL) {
    this.repositoryURL = repositoryURL;
  }
}

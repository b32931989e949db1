package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import java.util.Objects;

/**
 * Maven group and artifact of a component.
 */
public class GA
{
  private String groupId;

  private String artifactId;

  public GA() {
  }

  public GA(final String groupId, final String artifactId) {
    this.groupId = groupId;
    this.artifactId = artifactId;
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

  @Override
  public boolean equals(final Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(groupId, ((GA) o).groupId)
        && Objects.equals(artifactId, ((GA) o).artifactId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, artifactId);
  }

  @Override
  public String toString() {
    return groupId + ":" + artifactId;
  }
}

/*
 * Stand-in for the older host's REST model: a found artifact (group, name, version) with its hits per repository.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

public class NexusNGArtifact
{
  private String groupId;

  private String artifactId;

  private String version;

  private String latestSnapshot;

  private String latestSnapshotRepositoryId;

  private String latestRelease;

  private String latestReleaseRepositoryId;

  private String highlightedFragment;

  private final List<NexusNGArtifactHit> artifactHits = new ArrayList<>();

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

  public String getLatestSnapshot() {
    return latestSnapshot;
  }

  public void setLatestSnapshot(final String latestSnapshot) {
    this.latestSnapshot = latestSnapshot;
  }

  public String getLatestSnapshotRepositoryId() {
    return latestSnapshotRepositoryId;
  }

  public void setLatestSnapshotRepositoryId(final String latestSnapshotRepositoryId) {
    this.latestSnapshotRepositoryId = latestSnapshotRepositoryId;
  }

  public String getLatestRelease() {
    return latestRelease;
  }

  public void setLatestRelease(final String latestRelease) {
    this.latestRelease = latestRelease;
  }

  public String getLatestReleaseRepositoryId() {
    return latestReleaseRepositoryId;
  }

  public void setLatestReleaseRepositoryId(final String latestReleaseRepositoryId) {
    this.latestReleaseRepositoryId = latestReleaseRepositoryId;
  }

  public String getHighlightedFragment() {
    return highlightedFragment;
  }

  public void setHighlightedFragment(final String highlightedFragment) {
    this.highlightedFragment = highlightedFragment;
  }

  public List<NexusNGArtifactHit> getArtifactHits() {
    return artifactHits;
  }

  public void addArtifactHit(final NexusNGArtifactHit item) {
    artifactHits.add(item);
  }
}

/*
 * Stand-in for the older host's indexer: a node of the index tree merged with what the repository
 * itself holds at its path.
 */
package org.sonatype.nexus.index.treeview;

import org.apache.maven.index.treeview.DefaultTreeNode;
import org.apache.maven.index.treeview.IndexTreeView;
import org.apache.maven.index.treeview.TreeViewRequest;

public class DefaultMergedTreeNode
    extends DefaultTreeNode
{
  private boolean locallyAvailable;

  private long artifactTimestamp;

  private String artifactSha1Checksum;

  private String artifactMd5Checksum;

  private String initiatorUserId;

  private String initiatorIpAddress;

  private String artifactOriginReason;

  private String artifactOriginUrl;

  public DefaultMergedTreeNode(final IndexTreeView tview, final TreeViewRequest request) {
    super(tview, request);
  }

  public boolean isLocallyAvailable() {
    return locallyAvailable;
  }

  public void setLocallyAvailable(final boolean locallyAvailable) {
    this.locallyAvailable = locallyAvailable;
  }

  public long getArtifactTimestamp() {
    return artifactTimestamp;
  }

  public void setArtifactTimestamp(final long artifactTimestamp) {
    this.artifactTimestamp = artifactTimestamp;
  }

  public String getArtifactSha1Checksum() {
    return artifactSha1Checksum;
  }

  public void setArtifactSha1Checksum(final String artifactSha1Checksum) {
    this.artifactSha1Checksum = artifactSha1Checksum;
  }

  public String getArtifactMd5Checksum() {
    return artifactMd5Checksum;
  }

  public void setArtifactMd5Checksum(final String artifactMd5Checksum) {
    this.artifactMd5Checksum = artifactMd5Checksum;
  }

  public String getInitiatorUserId() {
    return initiatorUserId;
  }

  public void setInitiatorUserId(final String initiatorUserId) {
    this.initiatorUserId = initiatorUserId;
  }

  public String getInitiatorIpAddress() {
    return initiatorIpAddress;
  }

  public void setInitiatorIpAddress(final String initiatorIpAddress) {
    this.initiatorIpAddress = initiatorIpAddress;
  }

  public String getArtifactOriginReason() {
    return artifactOriginReason;
  }

  public void setArtifactOriginReason(final String artifactOriginReason) {
    this.artifactOriginReason = artifactOriginReason;
  }

  public String getArtifactOriginUrl() {
    return artifactOriginUrl;
  }

  public void setArtifactOriginUrl(final String artifactOriginUrl) {
    this.artifactOriginUrl = artifactOriginUrl;
  }
}

/*
 * Mutable bean for one node's support zip row, filled either through the no-argument constructor
 * and setters or through the two-argument constructor, which leaves status, blob reference and
 * last-updated time null until set.
 */
package com.telralix.nexus.distributed.supportzip;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.entity.ContinuationAware;

/**
 * The support zip of a node of the cluster: its state and, once made, the blob holding it.
 */
public class SupportZipInfoData
    implements ContinuationAware
{
  /**
   * Doubles as the continuation token, so a browsed page resumes after the last node id it held.
   */
  private String nodeId;

  private String hostname;

  private Status status;

  private String blobRef;

  private OffsetDateTime lastUpdated;

  public SupportZipInfoData() {
  }

  public SupportZipInfoData(final String nodeId, final String hostname) {
    this.nodeId = nodeId;
    this.hostname = hostname;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(final Status status) {
    this.status = status;
  }

  public String getBlobRef() {
    return blobRef;
  }

  public void setBlobRef(final String blobRef) {
    this.blobRef = blobRef;
  }

  public OffsetDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(final OffsetDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  @Override
  public String nextContinuationToken() {
    // Paging depends on this; answering another field would change where the next page starts.
    return nodeId;
  }
}

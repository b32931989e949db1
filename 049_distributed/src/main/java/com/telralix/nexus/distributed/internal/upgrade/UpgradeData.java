/*
 * Holds which node claimed the distributed upgrade lock and the cluster time of the claim. The
 * no-argument constructor and setters let Jackson rebuild it when the stored entry is read back.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import java.time.OffsetDateTime;

/**
 * Contains data about an ongoing upgrade.
 */
class UpgradeData {
  private String nodeId;

  private OffsetDateTime initiated;

  public UpgradeData() {
    //default for deserialization
  }

  public UpgradeData(final String nodeId, final OffsetDateTime initiated) {
    this.nodeId = nodeId;
    this.initiated = initiated;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public OffsetDateTime getInitiated() {
    return initiated;
  }

  public void setInitiated(final OffsetDateTime initiated) {
    this.initiated = initiated;
  }
}

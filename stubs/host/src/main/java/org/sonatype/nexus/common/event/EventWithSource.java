/*
 * Stand-in for the host's event base: an event that knows the node it came from (none for an event of this
 * node; the stand-in runs a single node).
 */
package org.sonatype.nexus.common.event;

import javax.annotation.Nullable;

public abstract class EventWithSource
{
  @Nullable
  private String remoteNodeId;

  public boolean isLocal() {
    return remoteNodeId == null;
  }

  @Nullable
  public String getRemoteNodeId() {
    return remoteNodeId;
  }

  public void setRemoteNodeId(@Nullable final String remoteNodeId) {
    this.remoteNodeId = remoteNodeId;
  }
}

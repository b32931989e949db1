/*
 * Carries the result of a cluster database upgrade as an event with a source, read back unchanged
 * by listeners.
 */
package com.telralix.nexus.distributed.event;

import com.telralix.nexus.distributed.internal.upgrade.ClusterDatabaseUpgradeResult;

import org.sonatype.nexus.common.event.EventWithSource;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tells the nodes of the cluster how a cluster upgrade ended.
 */
public class DistributedUpgradeEvent
    extends EventWithSource
{
  private final ClusterDatabaseUpgradeResult result;

  public DistributedUpgradeEvent(final ClusterDatabaseUpgradeResult result) {
    // Null is rejected here, so getResult never answers null.
    this.result = checkNotNull(result);
  }

  public ClusterDatabaseUpgradeResult getResult() {
    return result;
  }
}

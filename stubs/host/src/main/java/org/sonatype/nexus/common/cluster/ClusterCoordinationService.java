/*
 * Stand-in for the host's cluster coordination: locks on resources held by one node of the cluster at a time.
 */
package org.sonatype.nexus.common.cluster;

import java.time.Duration;

public interface ClusterCoordinationService
{
  interface ClusterLock
  {
    boolean isAcquired();

    String getOwnerNodeId();

    String getResourceKey();
  }

  ClusterLock acquireResourceLock(String resourceKey, Duration duration);

  void releaseResourceLock(String resourceKey);
}

/*
 * Acts as the primary ClusterCoordinationService when clustered mode is enabled on the pro and
 * cloud editions. It passes lock acquire and release calls through to
 * DistributedCooperationRegistry and wraps each returned CooperationLock in a ClusterLock view.
 * Acquiring does not throw when the lock is unavailable; the caller must check isAcquired on the
 * result and later release by resource key.
 */
package com.telralix.nexus.distributed.cluster;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.cooperation.CooperationLock;
import com.telralix.nexus.distributed.internal.cooperation.DistributedCooperationRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.cluster.ClusterCoordinationService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Distributed implementation of the ClusterCoordinationService that uses DistributedCooperationRegistry
 * for cluster-wide lock coordination in CLUSTERED mode.
 *
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Singleton
@Primary
public class DistributedClusterCoordinationService extends ComponentSupport implements ClusterCoordinationService
{
  private final DistributedCooperationRegistry cooperationRegistry;

  @Inject
  public DistributedClusterCoordinationService(final DistributedCooperationRegistry cooperationRegistry) {
    this.cooperationRegistry = checkNotNull(cooperationRegistry);
  }

  @Override
  public ClusterLock acquireResourceLock(final String resourceKey, final Duration duration) {
    log.debug("Attempting to acquire distributed lock for resource: {} (duration: {})", resourceKey, duration);

    // The registry returns a lock object whether or not acquisition succeeded, so the wrapper is
    // always created and returned, and only its acquired flag separates the two outcomes.
    CooperationLock cooperationLock = cooperationRegistry.lockCooperationKey(resourceKey, duration);
    DistributedClusterLock clusterLock = new DistributedClusterLock(cooperationLock);

    if (clusterLock.isAcquired()) {
      log.debug("Successfully acquired distributed lock for resource: {} on node: {}",
          resourceKey, clusterLock.getOwnerNodeId());
    }
    else {
      // On failure the node id read from the returned lock is logged as the current holder of the
      // resource.
      log.debug("Failed to acquire distributed lock for resource: {}, held by node: {}",
          resourceKey, clusterLock.getOwnerNodeId());
    }

    return clusterLock;
  }

  @Override
  public void releaseResourceLock(final String resourceKey) {
    log.debug("Releasing distributed lock for resource: {}", resourceKey);
    // Release goes by resource key alone, so callers do not need the ClusterLock object that
    // acquire returned.
    cooperationRegistry.releaseCooperationKey(resourceKey);
  }

  /**
   * ClusterLock implementation that wraps DistributedCooperationRegistry's CooperationLock.
   */
  private static class DistributedClusterLock implements ClusterLock
  {
    /**
     * Read-only adapter: every ClusterLock method reads the matching value from this wrapped lock,
     * and the lock's duration is not exposed through it.
     */
    private final CooperationLock cooperationLock;

    DistributedClusterLock(final CooperationLock cooperationLock) {
      this.cooperationLock = checkNotNull(cooperationLock);
    }

    @Override
    public boolean isAcquired() {
      return cooperationLock.isAcquired();
    }

    @Override
    public String getOwnerNodeId() {
      return cooperationLock.getNodeId();
    }

    @Override
    public String getResourceKey() {
      return cooperationLock.getCooperationKey();
    }
  }
}

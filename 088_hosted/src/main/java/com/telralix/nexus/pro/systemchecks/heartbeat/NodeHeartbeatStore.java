/*
 * Decides which nodes count as active by turning a configured number of seconds into a cutoff time
 * and asking the heartbeat DAO for rows since then, inside a transaction.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat;

import java.time.OffsetDateTime;
import java.util.List;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The heartbeats the nodes sharing the database record.
 */
@Component
@Singleton
public class NodeHeartbeatStore
    extends ConfigStoreSupport<NodeHeartbeatDAO>
{
  private final int activeSeconds;

  @Inject
  public NodeHeartbeatStore(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.node.heartbeat.activeSeconds:60}") final int activeSeconds)
  {
    super(sessionSupplier);
    this.activeSeconds = activeSeconds;
  }

  /**
   * The latest heartbeat of each node that beat within the active interval.
   */
  @Transactional
  public List<NodeHeartbeat> getActiveNodes() {
    // With the default of 60 seconds and a call at 12:00:00, the cutoff is 11:59:00; a setting of
    // zero makes the cutoff the moment of the call.
    return dao().browseSince(OffsetDateTime.now().minusSeconds(activeSeconds));
  }
}

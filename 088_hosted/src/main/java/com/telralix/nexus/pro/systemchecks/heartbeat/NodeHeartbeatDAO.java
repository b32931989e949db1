/*
 * MyBatis data access for node heartbeat rows; the mapped statement behind browseSince receives
 * its cutoff time under the parameter name since.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;

/**
 * Node heartbeats, one row per node and beat.
 */
public interface NodeHeartbeatDAO
    extends DataAccess
{
  List<NodeHeartbeat> browseSince(@Param("since") OffsetDateTime since);
}

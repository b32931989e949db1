/*
 * Stand-in for the host's node access: the id of this server node, made at start, and whether it is clustered.
 */
package org.sonatype.nexus.common.node;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NodeAccess
{
  private final String id = UUID.randomUUID().toString().toUpperCase();

  private boolean clustered;

  public String getId() {
    return id;
  }

  @Value("${nexus.datastore.clustered.enabled:false}")
  public void setClustered(final boolean clustered) {
    this.clustered = clustered;
  }

  /**
   * Whether this node is one of a cluster sharing the database (setting nexus.datastore.clustered.enabled).
   */
  public boolean isClustered() {
    return clustered;
  }
}

/*
 * Stand-in for the older host's node API: the stored settings of the cluster's nodes (their
 * friendly names).
 */
package org.sonatype.nexus.common.node;

import java.util.Map;

public interface NodeConfigurationSource
{
  /**
   * Friendly name by node id, for the nodes that have one.
   */
  Map<String, String> getFriendlyNodeNames();

  void setFriendlyName(String nodeId, String friendlyName);
}

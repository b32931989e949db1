package com.telralix.nexus.plugins.smartproxy.internal;

import com.google.inject.ImplementedBy;

/**
 * Provides access to local node details.
 */
@ImplementedBy(LocalNodeAccessImpl.class)
public interface LocalNodeAccess
{
  /**
   * Returns ID of local smart proxy node.
   */
  String getId();

  /**
   * Resets the node.
   */
  void reset();
}

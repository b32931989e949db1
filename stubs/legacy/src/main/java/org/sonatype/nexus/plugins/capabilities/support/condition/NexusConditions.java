/*
 * Stand-in for the older host's capabilities: conditions on the state of the server.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

import org.sonatype.nexus.plugins.capabilities.Condition;

public interface NexusConditions
{
  /**
   * Satisfied while the server is started.
   */
  Condition active();
}

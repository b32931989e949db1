/*
 * Stand-in for the older host's capabilities: conditions combining other conditions.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

import org.sonatype.nexus.plugins.capabilities.Condition;

public interface LogicalConditions
{
  /**
   * Satisfied while all the conditions are.
   */
  Condition and(Condition... conditions);

  /**
   * Satisfied while any of the conditions is.
   */
  Condition or(Condition... conditions);
}

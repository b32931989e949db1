/*
 * Stand-in for the older host's capabilities: validators made of other validators.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import org.sonatype.nexus.plugins.capabilities.Validator;

public interface LogicalValidators
{
  /**
   * Valid when all the validators are.
   */
  Validator and(Validator... validators);
}

/*
 * Stand-in for the older host's capabilities: validators on the set of configured capabilities.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

public interface CapabilityValidators
{
  /**
   * Valid while no capability of the type exists.
   */
  Validator uniquePer(CapabilityType type);

  /**
   * Valid while no capability of the type exists other than the given one.
   */
  Validator uniquePerExcluding(CapabilityIdentity excluded, CapabilityType type);

  /**
   * Valid when no other capability of the type has the same values of the properties.
   */
  Validator uniquePer(CapabilityType type, String... propertyKeys);

  /**
   * As uniquePer, leaving the capability being updated out.
   */
  Validator uniquePerExcluding(CapabilityIdentity excluded, CapabilityType type, String... propertyKeys);
}

/*
 * Stand-in for the older host's capabilities: validators on the value of one property.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

public interface ValueValidators
{
  /**
   * Valid when the property is empty or a valid URI.
   */
  Validator validUri(CapabilityType type, String propertyKey);

  /**
   * Valid when the property is empty or a positive integer.
   */
  Validator isAPositiveInteger(CapabilityType type, String propertyKey);
}

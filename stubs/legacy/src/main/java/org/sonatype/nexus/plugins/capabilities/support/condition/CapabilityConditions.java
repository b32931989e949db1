/*
 * Stand-in for the older host's capabilities: conditions on capabilities.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Condition;

public interface CapabilityConditions
{
  /**
   * Unsatisfied while the calling capability is being updated, so it is passivated and activated
   * again with its new properties.
   */
  Condition passivateCapabilityDuringUpdate();

  /**
   * The same, for the capability of the given id.
   */
  Condition passivateCapabilityDuringUpdate(CapabilityIdentity id);

  /**
   * Satisfied while a capability of the type exists and is active.
   */
  Condition capabilityOfTypeActive(CapabilityType type);
}

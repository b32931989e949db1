/*
 * Stand-in for the older host's capabilities: what the registry knows of a configured capability.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface CapabilityContext
{
  CapabilityIdentity id();

  CapabilityType type();

  /**
   * The configured properties, by form field id.
   */
  Map<String, String> properties();

  /**
   * The notes users gave the capability; null when none.
   */
  String notes();

  /**
   * Whether the capability is active now.
   */
  boolean isActive();

  /**
   * Whether users enabled the capability.
   */
  boolean isEnabled();

  /**
   * Why the capability is (not) active, for users.
   */
  String stateDescription();
}

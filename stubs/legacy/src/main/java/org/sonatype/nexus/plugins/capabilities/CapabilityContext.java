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
}

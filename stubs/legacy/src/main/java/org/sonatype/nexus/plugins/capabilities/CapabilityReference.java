/*
 * Stand-in for the older host's capabilities: a capability held by the registry.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface CapabilityReference
{
  CapabilityContext context();

  /**
   * The capability itself, as the given type.
   */
  <T extends Capability> T capabilityAs(Class<T> type);
}

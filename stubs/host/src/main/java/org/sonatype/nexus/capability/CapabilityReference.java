/*
 * Stand-in for the host's capability API: a capability held by the registry.
 */
package org.sonatype.nexus.capability;

public interface CapabilityReference
{
  CapabilityContext context();

  /**
   * The capability the registry made for this one (null when its type has no capability code).
   */
  default Capability capability() {
    return null;
  }

  default <T> T capabilityAs(final Class<T> type) {
    return type.cast(capability());
  }
}

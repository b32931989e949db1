/*
 * Stand-in for the older host's capabilities: the configured capabilities of the server.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

public interface CapabilityRegistry
{
  Collection<? extends CapabilityReference> getAll();

  /**
   * The capabilities the filter accepts.
   */
  Collection<? extends CapabilityReference> get(Predicate<CapabilityReference> filter);

  CapabilityReference update(CapabilityIdentity id, boolean enabled, String notes, Map<String, String> properties)
      throws Exception;

  CapabilityReference add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties)
      throws Exception;
}

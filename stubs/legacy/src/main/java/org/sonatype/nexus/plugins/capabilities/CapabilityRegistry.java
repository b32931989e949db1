/*
 * Stand-in for the older host's capabilities: the configured capabilities of the server.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import org.sonatype.configuration.validation.InvalidConfigurationException;

public interface CapabilityRegistry
{
  Collection<? extends CapabilityReference> getAll();

  /**
   * The capabilities the filter accepts.
   */
  Collection<? extends CapabilityReference> get(Predicate<CapabilityReference> filter);

  CapabilityReference update(CapabilityIdentity id, boolean enabled, String notes, Map<String, String> properties)
      throws InvalidConfigurationException, IOException;

  CapabilityReference add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties)
      throws InvalidConfigurationException, IOException;

  /**
   * The capability of the id, or null.
   */
  CapabilityReference get(CapabilityIdentity id);

  CapabilityReference remove(CapabilityIdentity id) throws InvalidConfigurationException, IOException;
}

/*
 * Stand-in for the older host's capabilities: the configured capabilities of the server.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Collection;
import java.util.Map;

public interface CapabilityRegistry
{
  Collection<? extends CapabilityReference> getAll();

  CapabilityReference add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties)
      throws Exception;
}

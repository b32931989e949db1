/*
 * Stand-in for the older host's capabilities: base of the components that create capabilities
 * when the server boots; the host calls boot with its registry.
 */
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public abstract class CapabilityBooterSupport
{
  protected abstract void boot(CapabilityRegistry registry) throws Exception;

  /**
   * The first capability of the type, or null.
   */
  protected CapabilityReference findCapability(final CapabilityRegistry registry, final CapabilityType type) {
    for (CapabilityReference reference : registry.getAll()) {
      if (type.equals(reference.context().type())) {
        return reference;
      }
    }
    return null;
  }

  /**
   * Adds a capability of the type unless one exists.
   */
  protected void maybeAddCapability(final CapabilityRegistry registry, final CapabilityType type,
                                    final boolean enabled, final String notes, final Map<String, String> properties)
      throws Exception
  {
    if (findCapability(registry, type) == null) {
      registry.add(type, enabled, notes, properties);
    }
  }
}

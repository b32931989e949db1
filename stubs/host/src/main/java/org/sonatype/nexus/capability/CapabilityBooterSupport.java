/*
 * Stand-in for the host's capability booter base: once the context's beans are made, boots with the capability
 * registry (for example adding the capabilities the plugin needs when they are missing).
 */
package org.sonatype.nexus.capability;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;

import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

public abstract class CapabilityBooterSupport
    extends ComponentSupport
    implements SmartInitializingSingleton
{
  private CapabilityRegistry capabilityRegistry;

  @Autowired
  public void setCapabilityRegistry(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = capabilityRegistry;
  }

  @Override
  public void afterSingletonsInstantiated() {
    try {
      boot(capabilityRegistry);
    }
    catch (Exception e) {
      log.error("Failed to boot capabilities", e);
    }
  }

  protected abstract void boot(CapabilityRegistry registry) throws Exception;

  /**
   * Adds a capability of the type unless the registry holds one.
   */
  protected void maybeAddCapability(
      final CapabilityRegistry registry,
      final CapabilityType type,
      final boolean enabled,
      @Nullable final String notes,
      @Nullable final Map<String, String> properties)
  {
    if (registry.get(capabilities().withType(type).includeNotExposed()).isEmpty()) {
      log.info("Adding capability of type {}", type);
      registry.add(type, enabled, notes, properties);
    }
  }

  /**
   * A capability of the type, exposed or not; null when the registry holds none.
   */
  @Nullable
  protected CapabilityReference findCapability(final CapabilityRegistry registry, final CapabilityType type) {
    return registry.get(capabilities().withType(type).includeNotExposed()).stream().findFirst().orElse(null);
  }
}

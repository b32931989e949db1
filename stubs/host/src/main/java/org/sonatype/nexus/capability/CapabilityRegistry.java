/*
 * Stand-in for the host's capability registry: capabilities held in memory; one whose type has no descriptor
 * is refused, an enabled one is active at once (no activation conditions are evaluated).
 */
package org.sonatype.nexus.capability;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;
import org.springframework.stereotype.Component;

@Component
public class CapabilityRegistry
{
  private final CapabilityDescriptorRegistry descriptorRegistry;

  private final List<CapabilityReference> references = new CopyOnWriteArrayList<>();

  public CapabilityRegistry(final CapabilityDescriptorRegistry descriptorRegistry) {
    this.descriptorRegistry = descriptorRegistry;
  }

  public Collection<? extends CapabilityReference> get(final CapabilityReferenceFilter filter) {
    return references.stream()
        .filter(filter)
        .filter(reference -> filter.isIncludeNotExposed() || exposed(reference.context().type()))
        .toList();
  }

  private boolean exposed(final CapabilityType type) {
    CapabilityDescriptor descriptor = descriptorRegistry.get(type);
    return descriptor != null && descriptor.isExposed();
  }

  public CapabilityReference add(
      final CapabilityType type,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    if (descriptorRegistry.get(type) == null) {
      throw new IllegalArgumentException("Capability type not available: " + type);
    }
    Map<String, String> props = properties == null ? Map.of() : Map.copyOf(properties);
    CapabilityContext context = new CapabilityContext()
    {
      @Override
      public CapabilityType type() {
        return type;
      }

      @Override
      public String notes() {
        return notes;
      }

      @Override
      public Map<String, String> properties() {
        return props;
      }

      @Override
      public boolean isEnabled() {
        return enabled;
      }

      @Override
      public boolean isActive() {
        return enabled;
      }

      @Override
      public boolean hasFailure() {
        return false;
      }

      @Override
      public Exception failure() {
        return null;
      }

      @Override
      public String failingAction() {
        return null;
      }
    };
    CapabilityReference reference = () -> context;
    references.add(reference);
    return reference;
  }
}

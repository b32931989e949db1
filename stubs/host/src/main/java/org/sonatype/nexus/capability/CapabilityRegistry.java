/*
 * Stand-in for the host's capability registry: capabilities held in memory; one whose type has no descriptor
 * is refused, an enabled one is active at once (no activation conditions are evaluated).
 */
package org.sonatype.nexus.capability;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.capability.CapabilityIdentity.capabilityIdentity;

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
    CapabilityReference reference = reference(
        capabilityIdentity(UUID.randomUUID().toString()), type, enabled, notes, properties);
    references.add(reference);
    return reference;
  }

  /**
   * The capability of the id.
   *
   * @throws CapabilityNotFoundException when there is none
   */
  public CapabilityReference get(final CapabilityIdentity id) {
    return references.stream().filter(reference -> reference.context().id().equals(id)).findFirst()
        .orElseThrow(() -> new CapabilityNotFoundException(id));
  }

  /**
   * Replaces the state of the capability of the id (its type stays).
   */
  public CapabilityReference update(
      final CapabilityIdentity id,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    CapabilityReference existing = get(id);
    CapabilityReference reference = reference(id, existing.context().type(), enabled, notes, properties);
    references.set(references.indexOf(existing), reference);
    return reference;
  }

  public CapabilityReference remove(final CapabilityIdentity id) {
    CapabilityReference existing = get(id);
    references.remove(existing);
    return existing;
  }

  private static CapabilityReference reference(
      final CapabilityIdentity id,
      final CapabilityType type,
      final boolean enabled,
      final String notes,
      final Map<String, String> properties)
  {
    Map<String, String> props = properties == null ? Map.of() : Map.copyOf(properties);
    CapabilityContext context = new CapabilityContext()
    {
      @Override
      public CapabilityIdentity id() {
        return id;
      }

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
    return () -> context;
  }
}

/*
 * Stand-in for the host's capability API: selects capabilities of the registry (exposed ones only unless told
 * otherwise, of a type, with properties and enabled if given).
 */
package org.sonatype.nexus.capability;

import java.util.function.Predicate;

public class CapabilityReferenceFilterBuilder
{
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter();
  }

  public static class CapabilityReferenceFilter
      implements Predicate<CapabilityReference>
  {
    private CapabilityType type;

    private boolean includeNotExposed;

    private boolean enabledOnly;

    private final java.util.Map<String, String> properties = new java.util.HashMap<>();

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      this.type = type;
      return this;
    }

    public CapabilityReferenceFilter withProperty(final String key, final String value) {
      properties.put(key, value);
      return this;
    }

    public CapabilityReferenceFilter enabled() {
      this.enabledOnly = true;
      return this;
    }

    public CapabilityReferenceFilter includeNotExposed() {
      this.includeNotExposed = true;
      return this;
    }

    boolean isIncludeNotExposed() {
      return includeNotExposed;
    }

    @Override
    public boolean test(final CapabilityReference reference) {
      CapabilityContext context = reference.context();
      return (type == null || type.equals(context.type())) && (!enabledOnly || context.isEnabled())
          && properties.entrySet().stream()
          .allMatch(property -> property.getValue().equals(context.properties().get(property.getKey())));
    }
  }
}

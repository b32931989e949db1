/*
 * Stand-in for the host's capability API: selects capabilities of the registry (exposed ones only unless told
 * otherwise, of a type if given).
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

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      this.type = type;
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
      return type == null || type.equals(reference.context().type());
    }
  }
}

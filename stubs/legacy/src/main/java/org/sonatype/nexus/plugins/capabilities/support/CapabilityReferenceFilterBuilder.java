/*
 * Stand-in for the older host's capabilities: builds filters selecting capabilities by type.
 */
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.function.Predicate;

import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public final class CapabilityReferenceFilterBuilder
{
  private CapabilityReferenceFilterBuilder() {
  }

  /**
   * A filter accepting every capability, to narrow down.
   */
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter(null);
  }

  public static final class CapabilityReferenceFilter
      implements Predicate<CapabilityReference>
  {
    private final CapabilityType type;

    private CapabilityReferenceFilter(final CapabilityType type) {
      this.type = type;
    }

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      return new CapabilityReferenceFilter(type);
    }

    @Override
    public boolean test(final CapabilityReference reference) {
      return type == null || type.equals(reference.context().type());
    }
  }
}

/*
 * Stand-in for the host's capability API: the type of a capability, by its id.
 */
package org.sonatype.nexus.capability;

import java.util.Objects;

public final class CapabilityType
{
  private final String typeId;

  public CapabilityType(final String typeId) {
    this.typeId = Objects.requireNonNull(typeId);
  }

  public static CapabilityType capabilityType(final String typeId) {
    return new CapabilityType(typeId);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityType that && typeId.equals(that.typeId);
  }

  @Override
  public int hashCode() {
    return typeId.hashCode();
  }

  @Override
  public String toString() {
    return typeId;
  }
}

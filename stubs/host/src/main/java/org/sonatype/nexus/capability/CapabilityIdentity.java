/*
 * Stand-in for the host's capability API: the id of a capability in the registry.
 */
package org.sonatype.nexus.capability;

import java.util.Objects;

public final class CapabilityIdentity
{
  private final String value;

  private CapabilityIdentity(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  public static CapabilityIdentity capabilityIdentity(final String value) {
    return new CapabilityIdentity(value);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityIdentity that && value.equals(that.value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}

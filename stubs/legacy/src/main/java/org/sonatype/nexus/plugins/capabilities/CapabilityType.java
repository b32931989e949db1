/*
 * Stand-in for the older host's capabilities: the type of a capability, by its id.
 */
package org.sonatype.nexus.plugins.capabilities;

import static com.google.common.base.Preconditions.checkNotNull;

public final class CapabilityType
{
  private final String id;

  private CapabilityType(final String id) {
    this.id = checkNotNull(id);
  }

  public static CapabilityType capabilityType(final String id) {
    return new CapabilityType(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityType && id.equals(((CapabilityType) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}

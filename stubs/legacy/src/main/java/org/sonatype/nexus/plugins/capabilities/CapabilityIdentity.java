/*
 * Stand-in for the older host's capabilities: the id of a configured capability.
 */
package org.sonatype.nexus.plugins.capabilities;

import static com.google.common.base.Preconditions.checkNotNull;

public final class CapabilityIdentity
{
  private final String id;

  private CapabilityIdentity(final String id) {
    this.id = checkNotNull(id);
  }

  public static CapabilityIdentity capabilityIdentity(final String id) {
    return new CapabilityIdentity(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityIdentity && id.equals(((CapabilityIdentity) o).id);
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

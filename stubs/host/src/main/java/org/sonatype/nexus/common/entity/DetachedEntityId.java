/*
 * Stand-in for the host's entity API: an entity id held by value.
 */
package org.sonatype.nexus.common.entity;

import java.util.Objects;

public class DetachedEntityId
    implements EntityId
{
  private final String value;

  public DetachedEntityId(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EntityId that && value.equals(that.getValue());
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

/*
 * Stand-in for the host's repository API: a repository type (hosted, proxy, group), by its name.
 */
package org.sonatype.nexus.repository;

import java.util.Objects;

public abstract class Type
{
  private final String value;

  protected Type(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Type that && value.equals(that.value);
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

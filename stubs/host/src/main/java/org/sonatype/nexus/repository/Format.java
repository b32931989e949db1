/*
 * Stand-in for the host's repository API: a repository format, by its name.
 */
package org.sonatype.nexus.repository;

import java.util.Objects;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Format that && value.equals(that.value);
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

/*
 * Stand-in for the outside RDF index library: the version of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class Version
    implements Literal
{
  private final String value;

  private Version(final String value) {
    this.value = value;
  }

  public static Version version(final String value) {
    return new Version(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Version && value.equals(((Version) o).value);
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

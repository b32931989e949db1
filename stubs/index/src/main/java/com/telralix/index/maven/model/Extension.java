/*
 * Stand-in for the outside RDF index library: the extension of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class Extension
    implements Literal
{
  private final String value;

  private Extension(final String value) {
    this.value = value;
  }

  public static Extension extension(final String value) {
    return new Extension(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Extension && value.equals(((Extension) o).value);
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

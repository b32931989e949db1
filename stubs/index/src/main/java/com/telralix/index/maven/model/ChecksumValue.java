/*
 * Stand-in for the outside RDF index library: the checksumValue of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class ChecksumValue
    implements Literal
{
  private final String value;

  private ChecksumValue(final String value) {
    this.value = value;
  }

  public static ChecksumValue checksumValue(final String value) {
    return new ChecksumValue(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ChecksumValue && value.equals(((ChecksumValue) o).value);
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

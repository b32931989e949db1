/*
 * Stand-in for the outside RDF index library: a plain text value.
 */
package com.telralix.index.base.internal.model;

import com.telralix.index.api.model.Literal;

public class DefaultLiteral
    implements Literal
{
  private final String value;

  public DefaultLiteral(final String value) {
    this.value = value;
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Literal && value.equals(((Literal) o).stringValue());
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return '"' + value + '"';
  }
}

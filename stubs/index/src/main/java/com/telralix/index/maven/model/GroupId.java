/*
 * Stand-in for the outside RDF index library: the groupId of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class GroupId
    implements Literal
{
  private final String value;

  private GroupId(final String value) {
    this.value = value;
  }

  public static GroupId groupId(final String value) {
    return new GroupId(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof GroupId && value.equals(((GroupId) o).value);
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

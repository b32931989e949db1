/*
 * Stand-in for the outside RDF index library: the repositoryId of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class RepositoryId
    implements Literal
{
  private final String value;

  private RepositoryId(final String value) {
    this.value = value;
  }

  public static RepositoryId repositoryId(final String value) {
    return new RepositoryId(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof RepositoryId && value.equals(((RepositoryId) o).value);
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

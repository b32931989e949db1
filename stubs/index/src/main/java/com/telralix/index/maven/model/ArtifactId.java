/*
 * Stand-in for the outside RDF index library: the artifactId of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class ArtifactId
    implements Literal
{
  private final String value;

  private ArtifactId(final String value) {
    this.value = value;
  }

  public static ArtifactId artifactId(final String value) {
    return new ArtifactId(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ArtifactId && value.equals(((ArtifactId) o).value);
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

/*
 * Stand-in for the outside RDF index library: the classifier of a Maven artifact.
 */
package com.telralix.index.maven.model;

import com.telralix.index.api.model.Literal;

public final class Classifier
    implements Literal
{
  private final String value;

  private Classifier(final String value) {
    this.value = value;
  }

  public static Classifier classifier(final String value) {
    return new Classifier(value);
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Classifier && value.equals(((Classifier) o).value);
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

/*
 * Stand-in for the host's search query syntax: a text a field must equal (case aside).
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public class StringTerm
    implements Term
{
  private final String value;

  public StringTerm(final String value) {
    this.value = value;
  }

  @Override
  public String get() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}

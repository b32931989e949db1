/*
 * Stand-in for the host's search query syntax: a true or false value.
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public class BooleanTerm
    implements Term
{
  private final boolean value;

  public BooleanTerm(final boolean value) {
    this.value = value;
  }

  @Override
  public Boolean get() {
    return value;
  }
}

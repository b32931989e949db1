/*
 * Stand-in for the host's search query syntax: a text in which '*' stands for any run of characters.
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public class WildcardTerm
    extends StringTerm
{
  public WildcardTerm(final String value) {
    super(value);
  }
}

/*
 * Stand-in for the host's search query syntax: how a field is compared with the terms.
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public enum Operand
{
  EQ,
  ANY
}

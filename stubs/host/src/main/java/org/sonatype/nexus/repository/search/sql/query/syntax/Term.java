/*
 * Stand-in for the host's search query syntax: a value a field is compared with.
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public interface Term
{
  Object get();
}

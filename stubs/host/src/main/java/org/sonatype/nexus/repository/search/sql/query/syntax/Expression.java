/*
 * Stand-in for the host's search query syntax: a condition over the search record's fields.
 */
package org.sonatype.nexus.repository.search.sql.query.syntax;

public interface Expression
{
}

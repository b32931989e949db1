/*
 * Stand-in for the host's search query contributions: turns one criterion of a search into a predicate over the
 * search record's fields (empty: the criterion adds none).
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.Optional;

import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.search.sql.query.syntax.Expression;

public interface SqlSearchQueryContribution
{
  Optional<Expression> createPredicate(SearchFilter searchFilter);
}

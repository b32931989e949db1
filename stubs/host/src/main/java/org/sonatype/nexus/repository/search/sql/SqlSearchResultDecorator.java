/*
 * Stand-in for the host's search API: adds to a component found by a search from its searched values.
 */
package org.sonatype.nexus.repository.search.sql;

import org.sonatype.nexus.repository.search.ComponentSearchResult;

public interface SqlSearchResultDecorator
{
  void updateComponent(ComponentSearchResult component, SearchResult searchResult);
}

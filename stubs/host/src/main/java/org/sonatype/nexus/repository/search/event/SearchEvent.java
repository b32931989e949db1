/*
 * Stand-in for the host's event: a search was run, from the UI or the REST API, with its filters.
 */
package org.sonatype.nexus.repository.search.event;

import java.util.List;

import org.sonatype.nexus.repository.search.query.SearchFilter;

public class SearchEvent
{
  private final List<SearchFilter> searchFilters;

  private final SearchEventSource source;

  public SearchEvent(final List<SearchFilter> searchFilters, final SearchEventSource source) {
    this.searchFilters = searchFilters;
    this.source = source;
  }

  public List<SearchFilter> getSearchFilters() {
    return searchFilters;
  }

  public SearchEventSource getSource() {
    return source;
  }

  public enum SearchEventSource
  {
    UI,
    REST
  }
}

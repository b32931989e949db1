/*
 * Stand-in for the host's search API: the criteria of a search, and whether its results are limited to the
 * repositories the current user may browse.
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.search.query.SearchFilter;

public class SearchRequest
{
  private final List<SearchFilter> searchFilters;

  private final boolean checkAuthorization;

  private SearchRequest(final List<SearchFilter> searchFilters, final boolean checkAuthorization) {
    this.searchFilters = searchFilters;
    this.checkAuthorization = checkAuthorization;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<SearchFilter> getSearchFilters() {
    return searchFilters;
  }

  public boolean isCheckAuthorization() {
    return checkAuthorization;
  }

  public static class Builder
  {
    private final List<SearchFilter> searchFilters = new ArrayList<>();

    private boolean checkAuthorization = true;

    public Builder searchFilters(final List<SearchFilter> filters) {
      searchFilters.addAll(filters);
      return this;
    }

    public Builder searchFilter(final String property, final String value) {
      searchFilters.add(new SearchFilter(property, value));
      return this;
    }

    public Builder disableAuthorization() {
      checkAuthorization = false;
      return this;
    }

    public SearchRequest build() {
      return new SearchRequest(List.copyOf(searchFilters), checkAuthorization);
    }
  }
}

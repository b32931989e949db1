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

  private int offset;

  private int limit = Integer.MAX_VALUE;

  private String sortField;

  private SortDirection sortDirection;

  /**
   * How many of the sorted hits a search skips.
   */
  public int getOffset() {
    return offset;
  }

  /**
   * How many hits a search gives at most.
   */
  public int getLimit() {
    return limit;
  }

  /**
   * The field the hits are sorted by ("name", "version", else unsorted), null when unsorted.
   */
  public String getSortField() {
    return sortField;
  }

  public SortDirection getSortDirection() {
    return sortDirection;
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

    private int offset;

    private int limit = Integer.MAX_VALUE;

    private String sortField;

    private SortDirection sortDirection;

    /**
     * Limits the search to the repository of the name.
     */
    public Builder repository(final String repositoryName) {
      return searchFilter("repository_name", repositoryName);
    }

    /**
     * Asks for the hits' assets too (the stand-in's hits always have them).
     */
    public Builder includeAssets() {
      return this;
    }

    public Builder offset(final int offset) {
      this.offset = offset;
      return this;
    }

    public Builder limit(final int limit) {
      this.limit = limit;
      return this;
    }

    public Builder sortField(final String sortField) {
      this.sortField = sortField;
      return this;
    }

    public Builder sortDirection(final SortDirection sortDirection) {
      this.sortDirection = sortDirection;
      return this;
    }

    public SearchRequest build() {
      SearchRequest request = new SearchRequest(List.copyOf(searchFilters), checkAuthorization);
      request.offset = offset;
      request.limit = limit;
      request.sortField = sortField;
      request.sortDirection = sortDirection;
      return request;
    }
  }
}

/*
 * Paging state of one search page, read from the answer: a flag telling whether more results
 * follow, and the cursor where this page ended.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.search;

/**
 * Where the next page of a search starts.
 */
public class SearchPageInfo
{
  private String endCursor;

  private boolean hasNextPage;

  public String getEndCursor() {
    return endCursor;
  }

  public void setEndCursor(final String endCursor) {
    this.endCursor = endCursor;
  }

  public boolean isHasNextPage() {
    return hasNextPage;
  }

  public void setHasNextPage(final boolean hasNextPage) {
    this.hasNextPage = hasNextPage;
  }
}

/*
 * Data part of a pull request search response: the paged search result and the rate limit info
 * returned with it, each null if the response omits it.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

import com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.search.Search;

public class PullRequestsData
{

  private Search search;

  private PullRequestsRateLimit rateLimit;

  public Search getSearch() {
    return search;
  }

  public void setSearch(Search search) {
    this.search = search;
  }

  public PullRequestsRateLimit getRateLimit() {
    return rateLimit;
  }

  public void setRateLimit(PullRequestsRateLimit rateLimit) {
    this.rateLimit = rateLimit;
  }
}

/*
 * One page of search results: edges carrying cursors and nodes, page info for moving between
 * pages, and the int issueCount, which stays 0 when the response lacks it.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.search;

import java.util.List;

public class Search
{

  private List<SearchEdge> edges;

  private SearchPageInfo pageInfo;

  private int issueCount;

  public List<SearchEdge> getEdges() {
    return edges;
  }

  public void setEdges(List<SearchEdge> edges) {
    this.edges = edges;
  }

  public SearchPageInfo getPageInfo() {
    return pageInfo;
  }

  public void setPageInfo(SearchPageInfo pageInfo) {
    this.pageInfo = pageInfo;
  }

  public int getIssueCount() {
    return issueCount;
  }

  public void setIssueCount(int issueCount) {
    this.issueCount = issueCount;
  }
}

/*
 * Top-level response for a pull request search: data holds the search results and rate limit,
 * while errors carries the GraphQL error list through the GraphQlResponse accessors. Either part
 * stays null when the response omits it.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests;

import com.telralix.nexus.scm.github.graphql.dto.GraphQlError;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlResponse;
import com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.PullRequestsData;

import java.util.List;

public class GraphQlPullRequests implements GraphQlResponse
{

  private PullRequestsData data;

  private List<GraphQlError> errors;

  public PullRequestsData getData() {
    return data;
  }

  public void setData(PullRequestsData data) {
    this.data = data;
  }

  @Override
  public List<GraphQlError> getErrors() {
    return errors;
  }

  @Override
  public void setErrors(List<GraphQlError> errors) {
    this.errors = errors;
  }
}

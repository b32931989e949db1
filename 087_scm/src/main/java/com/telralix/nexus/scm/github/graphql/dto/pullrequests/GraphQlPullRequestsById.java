/*
 * Top-level response whose data maps string keys to pull requests, paired with the GraphQL error
 * list exposed through the GraphQlResponse accessors. Callers can inspect errors first, since data
 * may be null or hold null entries when a lookup fails.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests;

import com.telralix.nexus.scm.github.graphql.dto.GraphQlError;
import com.telralix.nexus.scm.github.graphql.dto.GraphQlResponse;
import com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.PullRequestsByIdData;

import java.util.List;

public class GraphQlPullRequestsById implements GraphQlResponse
{

  private PullRequestsByIdData data;

  private List<GraphQlError> errors;

  public PullRequestsByIdData getData() {
    return data;
  }

  public void setData(PullRequestsByIdData data) {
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

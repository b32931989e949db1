/*
 * Holds the edge list of an associated pull requests connection; each edge wraps one pull request
 * node from the response.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.associatedpullrequests;

import java.util.List;

public class AssociatedPullRequests
{

  private List<AssociatedPullRequestsEdge> edges;

  public List<AssociatedPullRequestsEdge> getEdges() {
    return edges;
  }

  public void setEdges(List<AssociatedPullRequestsEdge> edges) {
    this.edges = edges;
  }
}

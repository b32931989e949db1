/*
 * One edge of the associated pull requests connection, wrapping a single node that stays null if
 * absent.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.associatedpullrequests;

public class AssociatedPullRequestsEdge
{

  private AssociatedPullRequestsNode node;

  public AssociatedPullRequestsNode getNode() {
    return node;
  }

  public void setNode(AssociatedPullRequestsNode node) {
    this.node = node;
  }
}

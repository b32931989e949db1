/*
 * Repository node of the commit information data, carrying an AssociatedPullRequests value through
 * a plain getter and setter, which store and return it without checking or copying it.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository;

import com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.associatedpullrequests.AssociatedPullRequests;

public class RepositoryObject {
  private AssociatedPullRequests associatedPullRequests;

  public AssociatedPullRequests getAssociatedPullRequests() {
    return associatedPullRequests;
  }

  public void setAssociatedPullRequests(
      AssociatedPullRequests associatedPullRequests) {
    this.associatedPullRequests = associatedPullRequests;
  }
}

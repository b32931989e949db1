package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.associatedpullrequests;

/**
 * A pull request a commit belongs to (the fields kept).
 */
public class AssociatedPullRequestsNode
{
  private int number;

  private String state;

  public int getNumber() {
    return number;
  }

  public void setNumber(final int number) {
    this.number = number;
  }

  public String getState() {
    return state;
  }

  public void setState(final String state) {
    this.state = state;
  }
}

/*
 * Collects the pull requests and commits found for a repository, plus whether the repository is
 * private; both lists start empty and grow through the add methods.
 */
package com.telralix.nexus.scm.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class CommitInformation {
  private boolean isRepositoryPrivate;
  private List<PullRequest> pullRequests = new ArrayList<>();
  private List<Commit> commits = new ArrayList<>();

  public void addPullRequest(PullRequest pullRequest) {
    pullRequests.add(pullRequest);
  }

  /**
   * Returns the live list, so changes made by the caller alter this object's contents.
   */
  public List<PullRequest> getPullRequests() {
    return pullRequests;
  }

  public void addCommit(Commit commit) {
    commits.add(commit);
  }

  public List<Commit> getCommits() {
    return commits;
  }

  public boolean isRepositoryPrivate() {
    return isRepositoryPrivate;
  }

  public void setRepositoryPrivate(boolean repositoryPrivate) {
    isRepositoryPrivate = repositoryPrivate;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", CommitInformation.class.getSimpleName() + "[", "]")
        .add("isRepositoryPrivate=" + isRepositoryPrivate)
        .add("pullRequests=" + pullRequests)
        .add("commits=" + commits)
        .toString();
  }
}

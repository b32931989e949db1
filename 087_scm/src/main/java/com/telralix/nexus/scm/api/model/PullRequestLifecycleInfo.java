package com.telralix.nexus.scm.api.model;

import com.telralix.nexus.scm.github.graphql.dto.pullrequests.data.PullRequestCommits;

import java.util.Date;

/**
 * Bean to represent a pull request state and relevant information to determine its origin branch, and the commit that
 * it is based on.
 */
public interface PullRequestLifecycleInfo {

  /**
   * @return Retrieve the pull request number.
   */
  int getNumber();

  /**
   * @return Retrieve the pull request state.
   */
  PullRequestState getState();

  /**
   * @return Retrieve the date time the pull request was created.
   */
  Date getCreatedDate();

  /**
   * @return Retrieve the date time the pull request was merged, or closed.
   */
  Date getMergedOrClosedDate();

  /**
   * @return Retrieve Head commit hash, i.e. commit hash where the lifecycle branch points to.
   */
  String getHeadCommitHash();

  /**
   * @return Retrieve Commit hash this representation is based on, i.e. commit hash where the branch that originated the
   * branch points to.
   */
  String getBaseCommitHash();

  /**
   * @return Retrieve the name of the branch merged to base.
   */
  String getBranchName();

  /**
   * @return Retrieve the base branch name
   */
  String getBaseBranchName();

  /**
   * Both defaults return null, so implementations that do not load commits or merge status need
   * not override them, and callers must handle null.
   */
  default PullRequestCommits getCommits() {
    return null;
  }

  default String getDetailedMergeStatus() {
    return null;
  }
}

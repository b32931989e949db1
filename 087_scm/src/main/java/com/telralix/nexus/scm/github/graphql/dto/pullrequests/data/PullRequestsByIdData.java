/*
 * Maps string keys to pull requests read from a response; each PullRequest carries state, number,
 * dates, head and base hashes, branch names and its commits with their check suites. PullRequest
 * implements PullRequestLifecycleInfo, so other code can read it through that interface, where
 * several getters only rename a field kept here.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;
import com.telralix.nexus.scm.api.model.PullRequestState;

import java.util.Date;
import java.util.Map;

public class PullRequestsByIdData
{

  /**
   * Each entry pairs a key of the repository object with the pull request found under it.
   */
  private Map<String, PullRequest> repository;

  public Map<String, PullRequest> getRepository() {
    return repository;
  }

  public void setRepository(Map<String, PullRequest> repository) {
    this.repository = repository;
  }

  public static class PullRequest implements PullRequestLifecycleInfo
  {

    /**
     * The JSON state arrives as a string and is turned into the enum by setState below.
     */
    @JsonProperty
    private PullRequestState state;

    private int number;

    private Date createdAt;

    private Date closedAt;

    /**
     * The aliases let Jackson fill these four fields from headRefOid, baseRefOid, headRefName and
     * baseRefName as well as from their own names.
     */
    @JsonAlias("headRefOid")
    private String headCommitHash;

    @JsonAlias("baseRefOid")
    private String baseCommitHash;

    @JsonAlias("headRefName")
    private String branchName;

    @JsonAlias("baseRefName")
    private String baseBranchName;

    private PullRequestCommits commits;

    @Override
    public PullRequestState getState() {
      return state;
    }

    public void setState(final String state) {
      // A null state is kept as null instead of being passed to valueOf, which would throw a
      // NullPointerException.
      if (state == null) {
        this.state = null;
      }
      else {
        // valueOf must match a constant name exactly, so an unknown or differently cased value
        // throws IllegalArgumentException.
        this.state = PullRequestState.valueOf(state);
      }
    }

    @Override
    public int getNumber() {
      return number;
    }

    public void setNumber(int number) {
      this.number = number;
    }

    public Date getCreatedAt() {
      return createdAt;
    }

    /**
     * Interface view of createdAt; returns the same Date instance as getCreatedAt, not a copy.
     */
    @Override
    public Date getCreatedDate() {
      return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
      this.createdAt = createdAt;
    }

    public Date getClosedAt() {
      return closedAt;
    }

    /**
     * Serves closedAt as the merged-or-closed date; no separate merge time is kept here.
     */
    @Override
    public Date getMergedOrClosedDate() {
      return closedAt;
    }

    @Override
    public String getHeadCommitHash() {
      return headCommitHash;
    }

    public void setHeadCommitHash(String headCommitHash) {
      this.headCommitHash = headCommitHash;
    }

    @Override
    public String getBaseCommitHash() {
      return baseCommitHash;
    }

    public void setBaseCommitHash(String baseCommitHash) {
      this.baseCommitHash = baseCommitHash;
    }

    @Override
    public String getBranchName() {
      return branchName;
    }

    public void setBranchName(String branchName) {
      this.branchName = branchName;
    }

    @Override
    public String getBaseBranchName() {
      return baseBranchName;
    }

    public void setBaseBranchName(String baseBranchName) {
      this.baseBranchName = baseBranchName;
    }

    @Override
    public PullRequestCommits getCommits() {
      return commits;
    }

    public void setCommits(PullRequestCommits commits) {
      this.commits = commits;
    }

    public void setClosedAt(Date closedAt) {
      this.closedAt = closedAt;
    }
  }
}

/*
 * Carries an Azure pull request as Jackson maps it and adapts it to PullRequestLifecycleInfo. The
 * interface methods derive their answers from the raw fields: branch names by stripping
 * 'refs/heads/' from the ref names, commit hashes from the last merge commits, the state from the
 * status string, and dates from creationDate and closedDate. The four-argument constructor builds
 * one from plain branch names, a title and a description. It stores full ref names, which those
 * same getters turn back into the plain branch names.
 */
package com.telralix.nexus.scm.azure.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;
import com.telralix.nexus.scm.api.model.PullRequestState;

import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

public class AzurePullRequest
    implements PullRequestLifecycleInfo
{

  private String sourceRefName;

  private String targetRefName;

  private String title;

  private String description;

  private CommitDetails lastMergeSourceCommit;

  private CommitDetails lastMergeTargetCommit;

  private Repository repository;

  /**
   * Shape STRING makes Jackson write and read this date as a string instead of a numeric
   * timestamp.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  private Date creationDate;

  @JsonFormat(shape = JsonFormat.Shape.STRING)
  private Date closedDate;

  private Integer pullRequestId;

  private String url;

  private String status;

  /**
   * Besides commitDetails, the JSON key 'commits' is also accepted when reading.
   */
  @JsonAlias("commits")
  private List<CommitDetails> commitDetails;

  public AzurePullRequest() {
    // Empty constructor for Jackson deserialization
  }

  /**
   * Prefixes both branch names with 'refs/heads/'; a null name becomes 'refs/heads/null' through
   * string concatenation. Example: 'main' becomes 'refs/heads/main', and getBaseBranchName then
   * returns 'main' again.
   */
  public AzurePullRequest(String sourceBranchName, String destinationBranchName, final String title,final String description) {
    sourceRefName = "refs/heads/" + sourceBranchName;
    targetRefName = "refs/heads/" + destinationBranchName;
    this.title = title;
    this.description = description;
  }

  public String getSourceRefName() {
    return sourceRefName;
  }

  public void setSourceRefName(String sourceRefName) {
    this.sourceRefName = sourceRefName;
  }

  public String getTargetRefName() {
    return targetRefName;
  }

  public void setTargetRefName(String targetRefName) {
    this.targetRefName = targetRefName;
  }

  public String getTitle() { return title; }

  public void setTitle(String title) { this.title = title; }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) { this.description = description;}

  public CommitDetails getLastMergeSourceCommit() {
    return lastMergeSourceCommit;
  }

  public void setLastMergeSourceCommit(final CommitDetails lastMergeSourceCommit) {
    this.lastMergeSourceCommit = lastMergeSourceCommit;
  }

  public CommitDetails getLastMergeTargetCommit() {
    return lastMergeTargetCommit;
  }

  public void setLastMergeTargetCommit(final CommitDetails lastMergeTargetCommit) {
    this.lastMergeTargetCommit = lastMergeTargetCommit;
  }

  public Repository getRepository() {
    return repository;
  }

  public void setRepository(final Repository repository) {
    this.repository = repository;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  @Override
  @JsonIgnore
  public Date getCreatedDate() {
    return creationDate;
  }

  public void setCreationDate(final Date creationDate) {
    this.creationDate = creationDate;
  }

  public Date getClosedDate() {
    return closedDate;
  }

  @Override
  @JsonIgnore
  public Date getMergedOrClosedDate() {
    return closedDate;
  }

  @Override
  public String getHeadCommitHash() {
    // Returns null rather than throwing when the source merge commit was not supplied.
    if (lastMergeSourceCommit == null){
      return null;
    }
    return lastMergeSourceCommit.getCommitId();
  }

  @Override
  public String getBaseCommitHash() {
    if (lastMergeTargetCommit == null){
      return null;
    }
   return lastMergeTargetCommit.getCommitId();
  }

  @Override
  public String getBranchName() {
    return getBranchNameFromRef(sourceRefName);
  }

  @Override
  public String getBaseBranchName() {
    return getBranchNameFromRef(targetRefName);
  }

  /**
   * String.replace removes every occurrence of 'refs/heads/', not only a leading one. Example:
   * 'refs/heads/feature/x' gives 'feature/x'; a ref without that text, such as 'refs/tags/v1',
   * comes back unchanged.
   */
  private static String getBranchNameFromRef(String ref) {
    if (ref == null) {
      return null;
    }
    return ref.replace("refs/heads/", "");
  }

  public void setClosedDate(final Date closedDate) {
    this.closedDate = closedDate;
  }

  public Integer getPullRequestId() {
    return pullRequestId;
  }

  /**
   * Ignored by Jackson, so serializing a request whose ID is still null does not reach the
   * exception below; otherwise the boxed ID is unboxed to int.
   */
  @JsonIgnore
  @Override
  public int getNumber() {
    if (pullRequestId == null) {
      throw new IllegalStateException("Pull request ID is not set");
    }
    return pullRequestId;
  }

  public void setPullRequestId(final Integer pullRequestId) {
    this.pullRequestId = pullRequestId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public String getStatus() {
    return status;
  }

  @Override
  @JsonIgnore
  public PullRequestState getState() {
    // Checked first because a switch on a null String throws NullPointerException.
    if (this.status == null) {
      return PullRequestState.UNKNOWN;
    }

    // Matching is exact and case-sensitive: 'completed' maps to MERGED, 'active' to OPEN and
    // 'abandoned' to CLOSED. Anything else, such as 'Completed', maps to UNKNOWN.
    switch (this.status){
      case "completed":
        return PullRequestState.MERGED;
      case "active":
        return PullRequestState.OPEN;
      case "abandoned":
        return PullRequestState.CLOSED;
      default:
        return PullRequestState.UNKNOWN;
    }
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public List<CommitDetails> getCommitDetails() {
    return commitDetails;
  }

  public void setCommitDetails(List<CommitDetails> commitDetails) {
    this.commitDetails = commitDetails;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AzurePullRequest.class.getSimpleName() + "[", "]")
        .add("sourceRefName='" + sourceRefName + "'")
        .add("targetRefName='" + targetRefName + "'")
        .add("title='" + title + "'")
        .add("description='" + description + "'")
        .add("lastMergeSourceCommit=" + lastMergeSourceCommit)
        .add("lastMergeTargetCommit=" + lastMergeTargetCommit)
        .add("repository=" + repository)
        .add("creationDate=" + creationDate)
        .add("pullRequestId=" + pullRequestId)
        .add("url='" + url + "'")
        .add("status='" + status + "'")
        .add("commitDetails='" + commitDetails + "'")
        .toString();
  }
}

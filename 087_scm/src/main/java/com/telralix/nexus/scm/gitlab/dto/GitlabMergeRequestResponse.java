/*
 * Maps a GitLab merge request JSON object onto the shared pull-request interfaces. Jackson binds
 * GitLab's names (iid, sha, description, source_branch, target_branch and the *_at timestamps)
 * through annotated accessors. Callers see the interface names instead, such as number,
 * headCommitHash, body, head and base. Setting the URL also derives the repository URL. The
 * lifecycle date returned depends on the state held by BasePullRequest.
 */
package com.telralix.nexus.scm.gitlab.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.dto.BasePullRequest;
import com.telralix.nexus.scm.api.model.PullRequest;
import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;
import com.telralix.nexus.scm.api.model.PullRequestResponse;
import com.telralix.nexus.scm.api.model.PullRequestState;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * DTO representing a GitLab pull request response.
 */
public class GitlabMergeRequestResponse
    extends BasePullRequest
    implements PullRequest, PullRequestResponse, PullRequestLifecycleInfo
{
  @JsonProperty("web_url")
  private String url;

  private int iid;

  private String description;

  private String sha;

  @JsonProperty("target_branch")
  private String targetBranch;

  @JsonProperty("source_branch")
  private String sourceBranch;

  @JsonProperty("created_at")
  private Date createdAt;

  @JsonProperty("updated_at")
  private Date updatedAt;

  @JsonProperty("closed_at")
  private Date closedAt;

  @JsonProperty("merged_at")
  private Date mergedAt;

  @JsonProperty("detailed_merge_status")
  private String detailedMergeStatus;

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public void setUrl(final String url) {
    this.url = url;
    // the URL is like .../ns/project/-/merge_requests/1, the repository is the part before "/-/merge_requests/"
    setRepository(StringUtils.removeEnd(
        StringUtils.removeEnd(
            StringUtils.substringBeforeLast(StringUtils.appendIfMissing(url, "/", new CharSequence[0]),
                "/merge_requests/"),
            "/-"), "/"));
  }

  /**
   * Head and base are GitLab's source and target branches. Field and accessors carry the same JSON
   * name so Jackson binds them as one property.
   */
  @Override
  @JsonProperty("source_branch")
  public String getHead() {
    return sourceBranch;
  }

  @JsonProperty("source_branch")
  @Override
  public void setHead(final String head) {
    this.sourceBranch = head;
  }

  @Override
  @JsonProperty("target_branch")
  public String getBase() {
    return targetBranch;
  }

  @JsonProperty("target_branch")
  @Override
  public void setBase(final String base) {
    this.targetBranch = base;
  }

  @Override
  @JsonProperty("detailed_merge_status")
  public String getDetailedMergeStatus() {
    return detailedMergeStatus;
  }

  @JsonProperty("detailed_merge_status")
  public void setDetailedMergeStatus(final String detailedMergeStatus) {
    this.detailedMergeStatus = detailedMergeStatus;
  }

  @Override
  @JsonProperty("description")
  public String getBody() {
    return description;
  }

  @JsonProperty("description")
  @Override
  public void setBody(final String body) {
    this.description = body;
  }

  @Override
  @JsonProperty("sha")
  public String getHeadCommitHash() {
    return sha;
  }

  @JsonProperty("sha")
  @Override
  public void setHeadCommitHash(final String headCommitHash) {
    this.sha = headCommitHash;
  }

  @Override
  @JsonProperty("iid")
  public int getNumber() {
    return iid;
  }

  @JsonProperty("iid")
  @Override
  public void setNumber(final int number) {
    this.iid = number;
  }

  @Override
  @JsonProperty("created_at")
  public Date getCreated() {
    return createdAt;
  }

  /**
   * JsonIgnore keeps this alias of created_at out of serialized output.
   */
  @Override
  @JsonIgnore
  public Date getCreatedDate() {
    return createdAt;
  }

  @JsonProperty("created_at")
  @Override
  public void setCreated(final Date created) {
    this.createdAt = created;
  }

  @Override
  @JsonProperty("updated_at")
  public Date getUpdated() {
    return updatedAt;
  }

  @JsonProperty("updated_at")
  @Override
  public void setUpdated(final Date updated) {
    this.updatedAt = updated;
  }

  @JsonProperty("closed_at")
  public Date getClosed() {
    return closedAt;
  }

  @JsonProperty("closed_at")
  public void setClosed(final Date closed) {
    this.closedAt = closed;
  }

  @JsonProperty("merged_at")
  public Date getMerged() {
    return mergedAt;
  }

  /**
   * Picks the date that matches the state: closed_at for CLOSED, merged_at for MERGED, and null
   * for any other state even when a timestamp is set.
   */
  @Override
  @JsonIgnore
  public Date getMergedOrClosedDate() {
    return state == PullRequestState.CLOSED ? getClosed() : state == PullRequestState.MERGED ? getMerged() : null;
  }

  @JsonProperty("merged_at")
  public void setMerged(final Date merged) {
    this.mergedAt = merged;
  }

  /**
   * Always null; setBaseCommitHash discards its argument, so the value can never be set.
   */
  @Override
  public String getBaseCommitHash() {
    return null;
  }

  @Override
  public String getBranchName() {
    return getHead();
  }

  @Override
  public String getBaseBranchName() {
    return getBase();
  }

  @Override
  public void setBaseCommitHash(final String baseCommitHash) {
  }

  /**
   * Every merge request reports a private repository, and setRepositoryPrivate discards its
   * argument.
   */
  @Override
  public boolean isRepositoryPrivate() {
    return true;
  }

  @Override
  public void setRepositoryPrivate(final boolean isRepositoryPrivate) {}

  /**
   * Uses getTitle from BasePullRequest and leaves out the URL, description and hash.
   */
  @Override
  public String toString() {
    return "GitlabMergeRequestResponse{" +
        "iid=" + iid +
        ", title='" + getTitle() + '\'' +
        ", targetBranch='" + targetBranch + '\'' +
        ", sourceBranch='" + sourceBranch + '\'' +
        '}';
  }
}

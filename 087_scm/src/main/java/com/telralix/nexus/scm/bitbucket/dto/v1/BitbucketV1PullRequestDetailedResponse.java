/*
 * Jackson-bound view of a Bitbucket V1 pull request that maps the response onto the shared
 * pull-request, response and lifecycle interfaces. Branch data is kept in two BranchReference
 * objects: head name and head commit come from fromRef, while base name, base commit, repository
 * and privacy come from toRef. Dates arrive as numbers, and the "state" text passes through the
 * String setter, which folds Bitbucket's states into PullRequestState. Several interface getters
 * are aliases of one field, such as getBranchName for getHead and getMergedOrClosedDate for
 * closed.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.nexus.scm.api.model.PullRequest;
import com.telralix.nexus.scm.api.model.PullRequestLifecycleInfo;
import com.telralix.nexus.scm.api.model.PullRequestResponse;
import com.telralix.nexus.scm.api.model.PullRequestState;
import com.telralix.nexus.scm.bitbucket.Link;
import com.telralix.nexus.scm.bitbucket.SelfLinkDeserializer;
import com.telralix.nexus.scm.bitbucket.dto.BranchReference;
import com.telralix.nexus.scm.bitbucket.dto.BranchReferenceDeserializer;

import java.util.Date;

/**
 * Unknown properties are skipped, so extra fields in a Bitbucket response do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketV1PullRequestDetailedResponse
    implements PullRequest, PullRequestResponse, PullRequestLifecycleInfo
{

  /**
   * Starts non-null so the head accessors can be used on an instance built without JSON; when
   * "fromRef" is present, the custom deserializer replaces it.
   */
  @JsonDeserialize(using = BranchReferenceDeserializer.class)
  private BranchReference fromRef = new BranchReference();

  /**
   * Also starts non-null; the base, base commit, repository and privacy accessors all read or
   * write this one object.
   */
  @JsonDeserialize(using = BranchReferenceDeserializer.class)
  private BranchReference toRef = new BranchReference();

  private String title;

  @JsonProperty("description")
  private String body;

  @JsonProperty("id")
  private int number;

  /**
   * The whole "links" object is reduced by SelfLinkDeserializer to one Link, and its href is what
   * getUrl returns.
   */
  @JsonDeserialize(using = SelfLinkDeserializer.class)
  @JsonProperty("links")
  private Link selfLink = new Link();

  /**
   * NUMBER shape means the date is read from a numeric epoch value (milliseconds for a Date)
   * rather than a formatted string.
   */
  @JsonProperty("createdDate")
  @JsonFormat(shape = JsonFormat.Shape.NUMBER)
  private Date created;

  @JsonProperty("updatedDate")
  @JsonFormat(shape = JsonFormat.Shape.NUMBER)
  private Date updated;

  /**
   * The closing timestamp serves both getClosed and getMergedOrClosedDate.
   */
  @JsonProperty("closedDate")
  @JsonFormat(shape = JsonFormat.Shape.NUMBER)
  private Date closed;

  @JsonProperty("state")
  private PullRequestState state;

  @Override
  public String getHead() {
    return fromRef.getId();
  }

  @Override
  public void setHead(String head) {
    fromRef.setId(head);
  }

  @Override
  public String getBase() {
    return toRef.getId();
  }

  @Override
  public void setBase(String base) {
    toRef.setId(base);
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public void setBody(String body) {
    this.body = body;
  }

  @Override
  public String getHeadCommitHash() {
    return fromRef.getLatestCommit();
  }

  @Override
  public void setHeadCommitHash(final String headCommitHash) {
    fromRef.setLatestCommit(headCommitHash);
  }

  @Override
  public String getRepository() {
    return toRef.getRepository();
  }

  @Override
  public void setRepository(final String repository) {
    toRef.setRepository(repository);
  }

  @Override
  public int getNumber() {
    return number;
  }

  @Override
  public void setNumber(int number) {
    this.number = number;
  }

  @Override
  public String getUrl() {
    return selfLink.getHref();
  }

  @Override
  public void setUrl(String url)
  {
    selfLink.setHref(url);
  }

  @Override
  public Date getCreated() {
    return created;
  }

  /**
   * Returns the same value as getCreated, under the lifecycle interface's name.
   */
  @Override
  @JsonIgnore
  public Date getCreatedDate() {
    return created;
  }

  @Override
  public void setCreated(Date created)
  {
    this.created = created;
  }

  @Override
  public Date getUpdated() {
    return updated;
  }

  @Override
  public void setUpdated(Date updated)
  {
    this.updated = updated;
  }

  public Date getClosed() {
    return closed;
  }

  @Override
  @JsonIgnore
  public Date getMergedOrClosedDate() {
    return closed;
  }

  public void setClosed(Date closed)
  {
    this.closed = closed;
  }

  @Override
  public String getBaseCommitHash() {
    return toRef.getLatestCommit();
  }

  /**
   * The branch name is the fromRef id, so it is always the same string as getHead.
   */
  @Override
  public String getBranchName() {
    return getHead();
  }

  @Override
  public String getBaseBranchName() {
    return getBase();
  }

  @Override
  public void setBaseCommitHash(String baseCommitHash)
  {
    toRef.setLatestCommit(baseCommitHash);
  }

  @Override
  public PullRequestState getState()
  {
    return this.state;
  }

  @Override
  public void setState(PullRequestState state) {
    this.state = state;
  }

  @JsonSetter
  public void setState(String state) {
    if (state == null) {
      this.state = PullRequestState.UNKNOWN;
    } else {
      switch (state) {
        case "MERGED":
          this.state = PullRequestState.MERGED;
          break;
        // Bitbucket's declined state has no separate value here and is reported as CLOSED.
        case "DECLINED":
          this.state = PullRequestState.CLOSED;
          break;
        case "OPEN":
          this.state = PullRequestState.OPEN;
          break;
        default:
          this.state = PullRequestState.UNKNOWN;
          break;
      }
    }
  }

  /**
   * Privacy is read from the target ref, not the source.
   */
  @Override
  public boolean isRepositoryPrivate() {
    return toRef.isPrivate();
  }

  @Override
  public void setRepositoryPrivate(final boolean isRepositoryPrivate) {
    toRef.setPrivate(isRepositoryPrivate);
  }

  /**
   * Prints branch names but leaves out commit hashes and the closed date.
   */
  @Override
  public String toString() {
    return "BitbucketPullRequestDetail{" +
        "source=" + getHead() +
        ", destination=" + getBase() +
        ", title='" + title + '\'' +
        ", body='" + body + '\'' +
        ", number=" + number +
        ", selfLink=" + selfLink +
        ", created=" + created +
        ", updated=" + updated +
        ", state=" + state +
        '}';
  }

}

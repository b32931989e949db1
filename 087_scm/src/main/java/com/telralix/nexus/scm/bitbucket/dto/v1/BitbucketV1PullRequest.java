/*
 * Immutable value of the four parts of a new pull request, each fixed by the constructor with no
 * checks; its JSON form comes from BitbucketV1PullRequestSerializer rather than from default field
 * mapping.
 */
package com.telralix.nexus.scm.bitbucket.dto.v1;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A pull request to create on Bitbucket Server; refs are branch names.
 */
@JsonSerialize(using = BitbucketV1PullRequestSerializer.class)
public class BitbucketV1PullRequest
{
  private final String title;

  private final String description;

  /**
   * The source branch name, taken as given; null is accepted.
   */
  private final String fromRef;

  private final String toRef;

  public BitbucketV1PullRequest(final String title, final String description, final String fromRef, final String toRef) {
    this.title = title;
    this.description = description;
    this.fromRef = fromRef;
    this.toRef = toRef;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getFromRef() {
    return fromRef;
  }

  public String getToRef() {
    return toRef;
  }
}

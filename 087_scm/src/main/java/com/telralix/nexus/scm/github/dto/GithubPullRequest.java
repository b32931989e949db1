/*
 * Mutable request body with a title, body text, head and base, set through setters and read
 * through getters that leave each value unchanged.
 */
package com.telralix.nexus.scm.github.dto;

/**
 * The body of a request creating a GitHub pull request.
 */
public class GithubPullRequest
{
  private String title;

  private String body;

  /**
   * Head is the branch whose changes go in, and base is the branch they go into.
   */
  private String head;

  private String base;

  public String getTitle() {
    return title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public String getBody() {
    return body;
  }

  public void setBody(final String body) {
    this.body = body;
  }

  public String getHead() {
    return head;
  }

  public void setHead(final String head) {
    this.head = head;
  }

  public String getBase() {
    return base;
  }

  public void setBase(final String base) {
    this.base = base;
  }
}

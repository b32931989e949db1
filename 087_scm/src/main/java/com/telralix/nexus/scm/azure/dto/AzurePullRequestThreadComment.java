/*
 * Mutable holder of one comment in a pull request thread: a numeric id and the comment text.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of AzurePullRequestThreadComment (the fields kept).
 */
public class AzurePullRequestThreadComment
{
  /**
   * A boxed Long, so an id that was never set stays null rather than zero.
   */
  private Long id;

  private String content;

  public Long getId() {
    return id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public String getContent() {
    return content;
  }

  public void setContent(final String content) {
    this.content = content;
  }

  @Override
  public String toString() {
    return "AzurePullRequestThreadComment[id=" + id + ", content=" + content + "]";
  }
}

/*
 * Groups an author, a status, a list of comments and an AzurePRCommentThreadContext for one pull
 * request thread, with getters, setters and a toString over all four.
 */
package com.telralix.nexus.scm.azure.dto;

import java.util.List;
import java.util.StringJoiner;

public class AzurePullRequestThread
{
  private AzureAuthor author;

  /**
   * Defaults to 'active', so a thread built without a call to setStatus reports that value;
   * setStatus(null) replaces it with null.
   */
  private String status = "active";

  /**
   * May be null until set; nothing here creates an empty list.
   */
  private List<AzurePullRequestThreadComment> comments;

  private AzurePRCommentThreadContext threadContext;

  public AzureAuthor getAuthor() {
    return author;
  }

  public void setAuthor(final AzureAuthor author) {
    this.author = author;
  }

  public List<AzurePullRequestThreadComment> getComments() {
    return comments;
  }

  public void setComments(final List<AzurePullRequestThreadComment> comments) {
    this.comments = comments;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public AzurePRCommentThreadContext getThreadContext() {
    return threadContext;
  }

  public void setThreadContext(final AzurePRCommentThreadContext threadContext) {
    this.threadContext = threadContext;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AzurePullRequestThread.class.getSimpleName() + "[", "]")
        .add("author=" + author)
        .add("status='" + status + "'")
        .add("comments=" + comments)
        .add("threadContext=" + threadContext)
        .toString();
  }
}

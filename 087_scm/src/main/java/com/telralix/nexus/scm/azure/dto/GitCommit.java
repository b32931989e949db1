/*
 * Mutable holder of a commit id and its message, the same two fields as CommitDetails; the
 * accessors store and return values unchanged.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of GitCommit (the fields kept).
 */
public class GitCommit
{
  private String commitId;

  private String comment;

  public String getCommitId() {
    return commitId;
  }

  public void setCommitId(final String commitId) {
    this.commitId = commitId;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(final String comment) {
    this.comment = comment;
  }

  @Override
  public String toString() {
    // Unset fields print as null.
    return "GitCommit[commitId=" + commitId + ", comment=" + comment + "]";
  }
}

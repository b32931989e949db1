/*
 * Mutable holder of a commit hash and the date it was committed.
 */
package com.telralix.nexus.scm.api.model;

import java.util.Date;

/**
 * A commit at a given point, of a repository.
 */
public class Commit
{
  private String hash;

  private Date committedDate;

  public Commit() {
  }

  public Commit(final String hash, final Date committedDate) {
    this.hash = hash;
    this.committedDate = committedDate;
  }

  public void setHash(final String commitHash) {
    this.hash = commitHash;
  }

  public String getHash() {
    return hash;
  }

  /**
   * The setter and getter copy the Date, so later changes to the caller's object do not reach the
   * stored one; the two-argument constructor keeps the given instance.
   */
  public void setCommittedDate(final Date committedDate) {
    this.committedDate = committedDate != null ? new Date(committedDate.getTime()) : null;
  }

  public Date getCommittedDate() {
    return committedDate != null ? new Date(committedDate.getTime()) : null;
  }

  @Override
  public String toString() {
    return "Commit{" +
        "hash='" + hash + '\'' +
        ", committedDate=" + committedDate +
        '}';
  }
}

/*
 * Holds the id and commit date of a GitLab commit read from JSON and converts it to the shared
 * Commit model. Jackson fills the fields through their JsonProperty names, so the API's id becomes
 * the hash.
 */
package com.telralix.nexus.scm.gitlab.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.Commit;

import java.util.Date;

/**
 * DTO representing a GitLab Commit.
 */
public class GitlabCommit
{
  @JsonProperty("id")
  private String hash;

  @JsonProperty("committed_date")
  private Date committedDate;

  public void setHash(final String hash) {
    this.hash = hash;
  }

  public String getHash() {
    return hash;
  }

  public void setCommittedDate(final Date committedDate) {
    this.committedDate = committedDate;
  }

  public Date getCommittedDate() {
    return committedDate;
  }

  public Commit toCommit() {
    return new Commit(hash, committedDate);
  }
}

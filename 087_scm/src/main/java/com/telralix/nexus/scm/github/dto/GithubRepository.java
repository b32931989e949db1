/*
 * Read-only repository view: its fields are mapped from the JSON keys private and ssh_url, and it
 * has no setters.
 */
package com.telralix.nexus.scm.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A GitHub repository (the fields kept).
 */
public class GithubRepository
{
  @JsonProperty("private")
  private boolean isPrivate;

  @JsonProperty("ssh_url")
  private String sshUrl;

  public boolean isPrivate() {
    return isPrivate;
  }

  public String getSshUrl() {
    return sshUrl;
  }
}

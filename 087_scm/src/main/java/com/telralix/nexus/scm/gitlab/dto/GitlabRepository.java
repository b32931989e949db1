/*
 * Jackson target for a GitLab project listing, with getters only. The @JsonProperty names map the
 * API's snake_case keys onto camelCase fields, while visibility and description bind under their
 * own names.
 */
package com.telralix.nexus.scm.gitlab.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A GitLab project as the projects API lists it (the fields kept).
 */
public class GitlabRepository
{
  @JsonProperty("http_url_to_repo")
  private String httpUrl;

  @JsonProperty("ssh_url_to_repo")
  private String sshUrl;

  private String visibility;

  private String description;

  @JsonProperty("default_branch")
  private String defaultBranch;

  public String getHttpUrl() {
    return httpUrl;
  }

  public String getSshUrl() {
    return sshUrl;
  }

  public String getVisibility() {
    return visibility;
  }

  public String getDescription() {
    return description;
  }

  public String getDefaultBranch() {
    return defaultBranch;
  }
}

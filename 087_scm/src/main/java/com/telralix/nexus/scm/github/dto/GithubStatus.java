/*
 * Read-only view of a status answer with only getters. The JSON key target_url is mapped onto
 * targetUrl, and id is a boxed Long, so it stays null when the answer carries none.
 */
package com.telralix.nexus.scm.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.Status;

/**
 * A commit status as GitHub answered it when it was set.
 */
public class GithubStatus
    implements Status
{
  private Long id;

  private String state;

  private String context;

  private String description;

  @JsonProperty("target_url")
  private String targetUrl;

  public Long getId() {
    return id;
  }

  public String getState() {
    return state;
  }

  public String getContext() {
    return context;
  }

  public String getDescription() {
    return description;
  }

  public String getTargetUrl() {
    return targetUrl;
  }
}

package com.telralix.nexus.scm.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user behind a token, as the SCM server's user endpoint answers.
 */
public class User
{
  @JsonProperty("id")
  private String id;

  /**
   * The id of the user across the SCM server.
   */
  public String getGlobalId() {
    return id;
  }
}

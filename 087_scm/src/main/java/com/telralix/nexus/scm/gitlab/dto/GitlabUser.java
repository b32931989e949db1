package com.telralix.nexus.scm.gitlab.dto;

import com.telralix.nexus.scm.api.model.User;

/**
 * A GitLab user; its numeric id is unique on the server.
 */
public class GitlabUser
    extends User
{
  private String username;

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }
}

package com.telralix.nexus.scm.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.scm.api.model.User;

/**
 * A GitHub user; its global id is the node id GitHub uses across its APIs.
 */
public class GithubUser
    extends User
{
  @JsonProperty("node_id")
  private String nodeId;

  private String login;

  @Override
  public String getGlobalId() {
    return nodeId;
  }

  public String getLogin() {
    return login;
  }
}

package com.telralix.nexus.scm.github.graphql.dto;

import com.telralix.nexus.scm.api.model.User;

/**
 * The user behind a token as GitHub's GraphQL API gives it: its id is the global node id.
 */
public class GithubGraphQlUser
    extends User
{
  private String login;

  public String getLogin() {
    return login;
  }

  public void setLogin(final String login) {
    this.login = login;
  }
}

/*
 * GitHub account linked to a commit author; null when there is none.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseUser
{
  public String login;
  public String email;
  public String name;
}

/*
 * Commit author as recorded in git, plus any linked GitHub account.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseAuthor
{
  public String name;
  public String email;
  public GithubGraphQlContributorsResponseUser user;
}

/*
 * Default branch reference, whose target commit carries the history page.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseDefaultBranchRef
{
  public GithubGraphQlContributorsResponseTarget target;
}

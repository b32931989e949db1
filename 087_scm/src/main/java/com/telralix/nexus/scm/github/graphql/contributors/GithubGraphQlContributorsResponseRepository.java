/*
 * Repository level of the reply, exposing only its default branch.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseRepository
{
  public GithubGraphQlContributorsResponseDefaultBranchRef defaultBranchRef;
}

/*
 * Target of the default branch; its history is the paged commit list.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseTarget
{
  public GithubGraphQlContributorsResponseHistory history;
}

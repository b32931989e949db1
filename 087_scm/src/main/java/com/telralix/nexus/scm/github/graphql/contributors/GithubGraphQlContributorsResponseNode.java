/*
 * A single commit in the history page, reduced to its author.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

class GithubGraphQlContributorsResponseNode
{
  public GithubGraphQlContributorsResponseAuthor author;
}

/*
 * Paging state: the cursor to send next and whether more pages remain.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

public class GithubGraphQlContributorsResponsePageInfo
{
  public String endCursor;
  public boolean hasNextPage;
}

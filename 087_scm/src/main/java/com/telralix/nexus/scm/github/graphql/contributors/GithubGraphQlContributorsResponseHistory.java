/*
 * One page of commit history: the commit nodes plus the cursor and more-pages flag.
 */
package com.telralix.nexus.scm.github.graphql.contributors;

import java.util.List;

class GithubGraphQlContributorsResponseHistory
{
  public List<GithubGraphQlContributorsResponseNode> nodes;
  public GithubGraphQlContributorsResponsePageInfo pageInfo;
}

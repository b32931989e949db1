/*
 * Wraps the array of commit nodes belonging to one pull request.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class PullRequestCommits
{

  public CommitNode[] nodes;
}

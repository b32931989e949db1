/*
 * One node of a commit list, wrapping a single commit.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class CommitNode
{

  public Commit commit;
}

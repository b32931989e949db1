/*
 * Wraps the array of check suite nodes for one commit.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class CheckSuites
{

  public CheckSuiteNode[] nodes;
}

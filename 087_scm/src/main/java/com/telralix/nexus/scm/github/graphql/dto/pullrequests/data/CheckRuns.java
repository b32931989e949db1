/*
 * Wraps the array of check runs of one check suite.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class CheckRuns
{

  public CheckRun[] nodes;
}

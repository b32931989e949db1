/*
 * One check suite node, holding only its check runs.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class CheckSuiteNode
{

  public CheckRuns checkRuns;
}

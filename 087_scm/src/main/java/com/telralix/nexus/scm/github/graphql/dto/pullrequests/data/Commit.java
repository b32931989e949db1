/*
 * A commit with its hash, also readable from JSON "oid", and check suites.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

import com.fasterxml.jackson.annotation.JsonAlias;

public class Commit
{

  @JsonAlias("oid")
  public String commitHash;

  public CheckSuites checkSuites;
}

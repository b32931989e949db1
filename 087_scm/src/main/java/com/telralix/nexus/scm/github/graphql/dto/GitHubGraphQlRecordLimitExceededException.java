package com.telralix.nexus.scm.github.graphql.dto;

/** Exception class to be thrown if a user attempts to make a request that would exceed the GitHub GraphQL record limit. */
public class GitHubGraphQlRecordLimitExceededException extends RuntimeException {
  /**
   * Unchecked. Thrown before any request when historyLimit exceeds 100.
   */
  public GitHubGraphQlRecordLimitExceededException(String s) {
    super(s);
  }
}

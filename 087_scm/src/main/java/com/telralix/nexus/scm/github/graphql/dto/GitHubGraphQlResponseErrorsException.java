package com.telralix.nexus.scm.github.graphql.dto;

/** Exception class to be thrown if the request to GitHub finished but there were errors in the response. */
public class GitHubGraphQlResponseErrorsException extends RuntimeException {
  /**
   * Unchecked. The message is the response's error messages joined by "; ".
   */
  public GitHubGraphQlResponseErrorsException(String s) {
    super(s);
  }
}

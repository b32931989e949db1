/*
 * Checked exception for a lookup that found no pull request in an org and repository, with or
 * without a specific number and an optional cause.
 */
package com.telralix.nexus.scm.api;

/**
 * Exception which wraps a reason for not being able to get a pull request by id.
 */
public class NoSuchPullRequestException
    extends Exception
{
  public NoSuchPullRequestException(String org, String repository, int pullRequestNumber) {
    super(formatMessage(pullRequestNumber, org, repository));
  }

  public NoSuchPullRequestException(Throwable cause, String org, String repository, int pullRequestNumber) {
    super(formatMessage(pullRequestNumber, org, repository), cause);
  }

  /**
   * Used when no single number applies, so the message leaves the number out.
   */
  public NoSuchPullRequestException(String org, String repository) {
    super(formatMessage(org, repository));
  }

  public NoSuchPullRequestException(Throwable cause, String org, String repository) {
    super(formatMessage(org, repository), cause);
  }

  /**
   * With 7, "org" and "repo", the message reads "Pull request 7 not found for org/repo".
   */
  private static String formatMessage(int pullRequestNumber, String org, String repository) {
    return String.format("Pull request %d not found for %s/%s", pullRequestNumber, org, repository);
  }

  private static String formatMessage(String org, String repository) {
    return String.format("Pull requests not found for %s/%s", org, repository);
  }
}

/*
 * Bean for the rate limit block returned with a GraphQL query: the query's cost, the amount
 * remaining and the reset time.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

/**
 * The GraphQL rate limit state returned with a query.
 */
public class PullRequestsRateLimit
{
  private int cost;

  private int remaining;

  /**
   * Kept as the text the answer gave; nothing here parses it.
   */
  private String resetAt;

  public int getCost() {
    return cost;
  }

  public void setCost(final int cost) {
    this.cost = cost;
  }

  public int getRemaining() {
    return remaining;
  }

  public void setRemaining(final int remaining) {
    this.remaining = remaining;
  }

  public String getResetAt() {
    return resetAt;
  }

  public void setResetAt(final String resetAt) {
    this.resetAt = resetAt;
  }
}

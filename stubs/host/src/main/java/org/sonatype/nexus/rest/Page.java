/*
 * Stand-in for the host's REST API: one page of items and the token of the next page (null on the last).
 */
package org.sonatype.nexus.rest;

import java.util.List;

public class Page<T>
{
  private final List<T> items;

  private final String continuationToken;

  public Page(final List<T> items, final String continuationToken) {
    this.items = items;
    this.continuationToken = continuationToken;
  }

  public List<T> getItems() {
    return items;
  }

  public String getContinuationToken() {
    return continuationToken;
  }
}

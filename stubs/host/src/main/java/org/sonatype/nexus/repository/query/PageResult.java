/*
 * Stand-in for the host's query API: one page of results, with the number of all results.
 */
package org.sonatype.nexus.repository.query;

import java.util.List;

public class PageResult<T>
{
  private final long total;

  private final List<T> results;

  public PageResult(final long total, final List<T> results) {
    this.total = total;
    this.results = results;
  }

  public long getTotal() {
    return total;
  }

  public List<T> getResults() {
    return results;
  }
}

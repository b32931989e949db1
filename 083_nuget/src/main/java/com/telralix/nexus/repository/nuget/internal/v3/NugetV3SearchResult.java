package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;

import org.sonatype.nexus.repository.search.ComponentSearchResult;

/**
 * One page of a V3 search: the components of the page's packages, and how many packages match in all.
 */
public class NugetV3SearchResult
{
  private final List<ComponentSearchResult> results;

  private final long totalCount;

  public NugetV3SearchResult(final List<ComponentSearchResult> results, final long totalCount) {
    this.results = results;
    this.totalCount = totalCount;
  }

  public List<ComponentSearchResult> getResults() {
    return results;
  }

  public long getTotalCount() {
    return totalCount;
  }
}

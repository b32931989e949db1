package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer of a V3 search: how many packages match, and one page of them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse
{
  private long totalHits;

  private List<SearchResult> data = new ArrayList<>();

  public long getTotalHits() {
    return totalHits;
  }

  public void setTotalHits(final long totalHits) {
    this.totalHits = totalHits;
  }

  public List<SearchResult> getData() {
    return data;
  }

  public void setData(final List<SearchResult> data) {
    this.data = data;
  }
}

/*
 * Stand-in for the older host's REST model: the artifacts a search found.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse
{
  private int totalCount;

  private int from;

  private int count;

  private boolean tooManyResults;

  private final List<NexusArtifact> data = new ArrayList<>();

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(final int totalCount) {
    this.totalCount = totalCount;
  }

  public int getFrom() {
    return from;
  }

  public void setFrom(final int from) {
    this.from = from;
  }

  public int getCount() {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public boolean isTooManyResults() {
    return tooManyResults;
  }

  public void setTooManyResults(final boolean tooManyResults) {
    this.tooManyResults = tooManyResults;
  }

  public List<NexusArtifact> getData() {
    return data;
  }

  public void addData(final NexusArtifact item) {
    data.add(item);
  }
}

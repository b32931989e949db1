/*
 * Stand-in for the older host's REST model: the artifacts a search found, grouped, with the repositories they are in.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

public class SearchNGResponse
{
  private int totalCount;

  private int from;

  private int count;

  private boolean tooManyResults;

  private boolean collapsed;

  private final List<NexusNGArtifact> data = new ArrayList<>();

  private final List<NexusNGRepositoryDetail> repoDetails = new ArrayList<>();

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

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(final boolean collapsed) {
    this.collapsed = collapsed;
  }

  public List<NexusNGArtifact> getData() {
    return data;
  }

  public void addData(final NexusNGArtifact item) {
    data.add(item);
  }

  public List<NexusNGRepositoryDetail> getRepoDetails() {
    return repoDetails;
  }

  public void addRepoDetail(final NexusNGRepositoryDetail item) {
    repoDetails.add(item);
  }
}

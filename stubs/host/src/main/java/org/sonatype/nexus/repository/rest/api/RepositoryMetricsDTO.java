/*
 * Stand-in for the host's repository REST API: the size metrics of a repository (the bytes of its assets' blobs,
 * how many blobs) and when they were last counted.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Date;

import org.joda.time.DateTime;

public class RepositoryMetricsDTO
{
  private String name;

  private String format;

  private Long size;

  private Long blobCount;

  private Date lastUpdated;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(final Long size) {
    this.size = size;
  }

  public Long getBlobCount() {
    return blobCount;
  }

  public void setBlobCount(final Long blobCount) {
    this.blobCount = blobCount;
  }

  public DateTime getLastUpdated() {
    return lastUpdated == null ? null : new DateTime(lastUpdated);
  }

  public void setLastUpdated(final Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}

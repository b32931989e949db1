/*
 * Stand-in for the host's blob store API: when a blob was made, its SHA-1 and its size.
 */
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;

public class BlobMetrics
{
  private final OffsetDateTime creationTime;

  private final String sha1Hash;

  private final long contentSize;

  public BlobMetrics(final OffsetDateTime creationTime, final String sha1Hash, final long contentSize) {
    this.creationTime = creationTime;
    this.sha1Hash = sha1Hash;
    this.contentSize = contentSize;
  }

  private OffsetDateTime lastDownloaded;

  public BlobMetrics(final org.joda.time.DateTime creationTime, final String sha1Hash, final long contentSize) {
    this(creationTime == null ? null : java.time.Instant.ofEpochMilli(creationTime.getMillis())
        .atOffset(java.time.ZoneOffset.UTC), sha1Hash, contentSize);
  }

  public OffsetDateTime getLastDownloaded() {
    return lastDownloaded;
  }

  public void setLastDownloaded(final OffsetDateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
  }

  public OffsetDateTime getCreationTime() {
    return creationTime;
  }

  public String getSha1Hash() {
    return sha1Hash;
  }

  public long getContentSize() {
    return contentSize;
  }
}

/*
 * Stand-in for the host's blob store API: what a store keeps beside a blob's bytes.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.Optional;

public interface BlobAttributes
{
  Map<String, String> getHeaders();

  /**
   * Where a soft-deleted blob was, for a soft-delete marker; empty for a blob.
   */
  Optional<String> getOriginalLocation();

  /**
   * Whether the blob is soft-deleted (the stand-in's stores delete blobs at once).
   */
  default boolean isDeleted() {
    return false;
  }

  /**
   * The blob's metrics, null when the store keeps none.
   */
  default BlobMetrics getMetrics() {
    return null;
  }

  /**
   * The attributes as a blob's properties: each header as "@" + its name, and the metrics as "sha1", "size" and
   * "creationTime" (epoch milliseconds).
   */
  default java.util.Properties getProperties() {
    java.util.Properties properties = new java.util.Properties();
    getHeaders().forEach((name, value) -> properties.setProperty("@" + name, value));
    BlobMetrics metrics = getMetrics();
    if (metrics != null) {
      if (metrics.getSha1Hash() != null) {
        properties.setProperty("sha1", metrics.getSha1Hash());
      }
      properties.setProperty("size", Long.toString(metrics.getContentSize()));
      if (metrics.getCreationTime() != null) {
        properties.setProperty("creationTime", Long.toString(metrics.getCreationTime().toInstant().toEpochMilli()));
      }
    }
    if (isDeleted()) {
      properties.setProperty("deleted", "true");
    }
    return properties;
  }

  default void setDeleted(final boolean deleted) {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }

  default void setDeletedReason(final String deletedReason) {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }

  default void setDeletedDateTime(final org.joda.time.DateTime deletedDateTime) {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }

  default void setOriginalLocation(final String originalLocation) {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }

  default void setSoftDeletedLocation(final String softDeletedLocation) {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }

  default void writeProperties() {
    throw new UnsupportedOperationException("Read-only blob attributes");
  }
}

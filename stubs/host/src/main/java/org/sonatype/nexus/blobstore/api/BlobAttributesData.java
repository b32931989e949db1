/*
 * Stand-in for the host's blob store API: attributes of a blob made in memory, written beside the blob's bytes
 * on writeProperties.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public class BlobAttributesData
    implements BlobAttributes
{
  private final BlobStore blobStore;

  private final BlobId blobId;

  private final Map<String, String> headers;

  private final BlobMetrics metrics;

  private boolean deleted;

  private String deletedReason;

  private DateTime deletedDateTime;

  private String originalLocation;

  private String softDeletedLocation;

  public BlobAttributesData(
      final BlobStore blobStore,
      final BlobId blobId,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    this.blobStore = blobStore;
    this.blobId = blobId;
    this.headers = new HashMap<>(headers);
    this.metrics = metrics;
  }

  @Override
  public Map<String, String> getHeaders() {
    return headers;
  }

  @Override
  public BlobMetrics getMetrics() {
    return metrics;
  }

  @Override
  public Optional<String> getOriginalLocation() {
    return Optional.ofNullable(originalLocation);
  }

  @Override
  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public void setDeleted(final boolean deleted) {
    this.deleted = deleted;
  }

  @Override
  public void setDeletedReason(final String deletedReason) {
    this.deletedReason = deletedReason;
  }

  @Override
  public void setDeletedDateTime(final DateTime deletedDateTime) {
    this.deletedDateTime = deletedDateTime;
  }

  @Override
  public void setOriginalLocation(final String originalLocation) {
    this.originalLocation = originalLocation;
  }

  @Override
  public void setSoftDeletedLocation(final String softDeletedLocation) {
    this.softDeletedLocation = softDeletedLocation;
  }

  /**
   * Writes the headers and metrics beside the blob's bytes; a soft-deleted blob can't be written, the stand-in's
   * stores keep none.
   */
  @Override
  public void writeProperties() {
    if (deleted) {
      throw new BlobStoreException("Blob store " + blobStore.getBlobStoreConfiguration().getName()
          + " keeps no soft-deleted blobs (" + deletedReason + ")", blobId);
    }
    blobStore.createBlobAttributes(blobId, headers, metrics);
  }
}

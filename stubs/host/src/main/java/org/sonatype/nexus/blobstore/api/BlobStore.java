/*
 * Stand-in for the host's blob store API: a blob store, known by its configuration; a store of a type the
 * stand-in cannot hold blobs in refuses them.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.util.Map;
import java.util.stream.Stream;

public interface BlobStore
{
  String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  String BLOB_NAME_HEADER = "BlobStore.blob-name";

  String CREATED_BY_HEADER = "BlobStore.created-by";

  /**
   * "true" when the blob is stored by its name (a path) rather than by id.
   */
  String DIRECT_PATH_BLOB_HEADER = "BlobStore.direct-path";

  BlobStoreConfiguration getBlobStoreConfiguration();

  /**
   * Takes the configuration of a store made by a plugin's provider, before {@link #start()}.
   */
  default void init(final BlobStoreConfiguration configuration) throws Exception {
  }

  default void start() throws Exception {
  }

  default Blob create(final InputStream in, final Map<String, String> headers) {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType() + " holds no blobs", null);
  }

  /**
   * A blob of the file's bytes (a store that can would hard-link the file; the stand-in's stores copy it).
   */
  default Blob create(final java.nio.file.Path sourceFile, final Map<String, String> headers, final long size,
                      final com.google.common.hash.HashCode sha1)
  {
    try (InputStream in = java.nio.file.Files.newInputStream(sourceFile)) {
      return create(in, headers);
    }
    catch (java.io.IOException e) {
      throw new BlobStoreException("Blob of " + sourceFile + " could not be made: " + e.getMessage(), null);
    }
  }

  /**
   * Deletes the blob at once, leaving nothing to restore.
   */
  default boolean deleteHard(final BlobId blobId) {
    return delete(blobId, "Hard delete");
  }

  default Blob copy(final BlobId blobId, final Map<String, String> headers) {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType() + " holds no blobs", blobId);
  }

  default Blob get(final BlobId blobId) {
    return null;
  }

  default boolean delete(final BlobId blobId, final String reason) {
    return false;
  }

  default boolean exists(final BlobId blobId) {
    return get(blobId) != null;
  }

  default boolean isWritable() {
    return getBlobStoreConfiguration().isWritable();
  }

  /**
   * Whether the blob is held by this store.
   */
  default boolean isOwner(final Blob blob) {
    return exists(blob.getId());
  }

  default BlobStoreMetrics getMetrics() {
    return new BlobStoreMetrics(0, 0);
  }

  /**
   * The ids of the blobs held; to be closed.
   */
  default Stream<BlobId> getBlobIdStream() {
    return Stream.empty();
  }

  /**
   * The ids of the blobs stored under a path (not by id) below the prefix.
   */
  default Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    return Stream.empty();
  }

  /**
   * What the store keeps beside the blob, null when it keeps nothing.
   */
  default BlobAttributes getBlobAttributes(final BlobId blobId) {
    return null;
  }

  /**
   * Whether the blob's bytes are there (its attributes may be missing).
   */
  default boolean bytesExists(final BlobId blobId) {
    return exists(blobId);
  }

  /**
   * The blob, soft-deleted ones too when asked (the stand-in's stores keep none).
   */
  default Blob get(final BlobId blobId, final boolean includeDeleted) {
    return get(blobId);
  }

  /**
   * Takes back the soft-delete of a blob still in use; false when the blob is not soft-deleted (the stand-in's
   * stores delete blobs at once).
   */
  default boolean undelete(
      final BlobStoreUsageChecker inUseChecker,
      final BlobId blobId,
      final BlobAttributes attributes,
      final boolean isDryRun)
  {
    return false;
  }

  /**
   * Attributes for the blob, not yet written (see BlobAttributes.writeProperties).
   */
  default BlobAttributes createBlobAttributesInstance(
      final BlobId blobId,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    return new BlobAttributesData(this, blobId, headers, metrics);
  }

  /**
   * Writes the attributes beside the blob's bytes.
   */
  default BlobAttributes createBlobAttributes(
      final BlobId blobId,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType()
        + " keeps no attributes", blobId);
  }

  /**
   * The ids of the blobs under the path prefix made within [from, to), with their creation times. The stand-in's
   * stores don't lay blobs out by date, so every blob is looked at.
   */
  default Stream<BlobId> getBlobIdUpdatedSinceStream(
      final String prefix,
      final java.time.OffsetDateTime from,
      final java.time.OffsetDateTime to)
  {
    return getBlobIdStream().filter(blobId -> blobId.getBlobCreatedRef() != null
        && !blobId.getBlobCreatedRef().isBefore(from) && blobId.getBlobCreatedRef().isBefore(to));
  }

  /**
   * Replaces what the store keeps beside the blob (its headers).
   */
  default void setBlobAttributes(final BlobId blobId, final BlobAttributes attributes) {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType()
        + " keeps no attributes", blobId);
  }

  /**
   * The counts of the store's operations by kind (the stand-in's stores count none).
   */
  default java.util.Map<OperationType, OperationMetrics> getOperationMetricsByType() {
    return java.util.Map.of();
  }

  default void clearOperationMetrics() {
  }
}

/*
 * Starts, extends, finishes, measures and cancels Docker uploads keyed by name and uuid. Each call
 * takes a BlobStore from the provider and builds the Upload again from its stored blobs instead of
 * keeping it in memory. Loading and creating run under a lock striped by name, and every later
 * operation first checks that the loaded upload exists and carries the caller's name. purgeUploads
 * deletes blobs under the upload prefix once they pass a given age, with purges serialized by a
 * mutex.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Striped;

import jakarta.inject.Provider;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Mutex;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.scheduling.CancelableHelper;

/**
 * Manages Docker uploads stored as blobs in a blob store.
 */
public class UploadManagerImpl
  extends ComponentSupport
  implements UploadManager
{
  /**
   * Queried on every call, so each operation works against the store the provider currently
   * returns.
   */
  private final Provider<BlobStore> blobStoreProvider;
  /**
   * Serializes purgeUploads runs.
   */
  private final Mutex incompleteUploadsLock = new Mutex();
  /**
   * Per-name locks; by default there are 64 stripes, created lazily and held weakly, and two names
   * may share a stripe.
   */
  private final Striped<Lock> createStriped;

  public UploadManagerImpl(final Provider<BlobStore> blobStoreProvider)
  {
    this(blobStoreProvider, 64);
  }

  public UploadManagerImpl(final Provider<BlobStore> blobStoreProvider, final int lockSize)
  {
    this.blobStoreProvider = Preconditions.checkNotNull(blobStoreProvider);
    createStriped = Striped.lazyWeakLock(lockSize);
  }

  @Override
  public Upload startUpload(final String name) throws IOException
  {
    // The name lock covers the trace scan and the creation of the new upload.
    return lockUpload(name, () -> {
      BlobStore blobStore = blobStoreProvider.get();
      // Scanning every blob under the prefix happens only at trace level; it lists the IDs of
      // existing blobs that carry the same name.
      if (log.isTraceEnabled()) {
        List<Blob> blobsByName = blobStore.getDirectPathBlobIdStream(Upload.DOCKER_BLOB_PREFIX)
            .filter(blobId -> blobIsNotDeleted(blobId, blobStore))
            .map(blobStore::get)
            .filter(Objects::nonNull)
            .filter(blob -> name.equals(blob.getHeaders().get(Upload.DOCKER_BLOB_NAME)))
            .collect(Collectors.toList());
        if (!blobsByName.isEmpty()) {
          log.trace("Secondary upload started for {}. Existing uploads uuid's are: {}", name,
              blobsByName.stream().map(Blob::getId).collect(Collectors.toList()));
        }
      }
      try {
        // A fresh random uuid finds no blobs, so create writes the first, empty blob.
        Upload upload = new Upload(blobStore, UUID.randomUUID().toString());
        upload.create(name);
        return upload;
      } catch (IOException e) {
        // The Supplier cannot throw a checked exception, so an IOException surfaces as a
        // RuntimeException.
        throw new RuntimeException(e);
      }
    });
  }

  @Override
  public Range<Long> add(final String name, final String uuid, final Optional<Range<Long>> range, final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    BlobStore blobStore = blobStoreProvider.get();
    // The name lock is held only while the Upload is loaded, not during addBlob below.
    Upload upload = ensureGetUpload(name, blobStore, uuid);
    // Rejects a uuid that belongs to an upload started under another name.
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(
          String.format("Attempting to add to upload with uuid: %s and name: %s with different name: %s", uuid, upload.getName(), name));
    }
    // Returns the cumulative byte range covered by the upload after this chunk.
    return upload.addBlob(range, payload);
  }

  @Override
  public Upload complete(final String name, final String uuid, final Optional<Range<Long>> range, final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    BlobStore blobStore = blobStoreProvider.get();
    Upload upload = ensureGetUpload(name, blobStore, uuid);
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(
          String.format("Attempting to complete upload with uuid: %s and name: %s with different name: %s", uuid, upload.getName(), name));
    }
    // Returns the Upload so the caller can read the combined stream; this path does not call
    // Upload.complete.
    upload.addBlob(range, payload);
    return upload;
  }

  @Override
  public long offset(final String name, final String uuid) throws IOException
  {
    BlobStore blobStore = blobStoreProvider.get();
    // An unknown uuid fails inside ensureGetUpload with IllegalStateException.
    Upload upload = ensureGetUpload(name, blobStore, uuid);
    // Same name check as add and complete.
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(
          String.format("Attempting to request upload status for uuid: %s and name: %s with different name: %s", uuid, upload.getName(), name));
    }
    // Range is 0 -> length-1
    return Math.max(0, upload.length() - 1);
  }

  @Override
  public void cancel(final String name, final String uuid) throws IOException {
    BlobStore blobStore = blobStoreProvider.get();
    // No name check here: every blob of the uuid is deleted once it is found to exist.
    Upload upload = ensureGetUpload(name, blobStore, uuid);
    upload.cleanup();
  }

  /**
   * Builds the Upload under the name lock and throws IllegalStateException when no blob exists for
   * the uuid.
   */
  private Upload ensureGetUpload(String name, BlobStore blobStore, String uuid) {
    return lockUpload(name, () -> {
      Upload upload = null;
      try {
        upload = new Upload(blobStore, uuid);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      if (!upload.exists()) {
        throw new IllegalStateException("Missing upload with uuid: " + uuid);
      }
      return upload;
    });
  }

  /**
   * Return a {@code Blob} given its {@code BlobId}, or null if it doesn't exist.
   *
   * @param blobId the location of the blob that needs to get fetched
   * @param blobStore the store in which the blob is
   * @return the blob at the given location or null if it can't be fetched
   */
  private Blob getIncompleteUploadBlob(final BlobId blobId, final BlobStore blobStore) {
    // Runtime failures are logged and turned into null so that one bad blob does not stop the
    // purge stream.
    Blob blob = null;

    try {
      blob = blobStore.get(blobId);
    }
    catch (RuntimeException e) {
      log.warn("Failed to get 'Docker incomplete upload' blob file: {}", blobId, e);
    }

    return blob;
  }

  /**
   * Deletes the given blob from the blob store, logging any failure.
   *
   * @param blobId the blob to delete
   */
  private void purgeIncompleteUploadBlob(final BlobId blobId, final BlobStore blockStore) {
    // Failures are logged and swallowed, so the remaining blobs are still purged.
    try {
      blockStore.delete(blobId, "Docker uploads purged.");
    }
    catch (RuntimeException e) {
      log.warn("Failed to delete 'Docker incomplete upload' blob file: {}", blobId, e);
    }
  }

  /**
   * Get the current list of BlobIds.
   */
  private synchronized List<BlobId> getBlobsIds(BlobStore blobStore) {
    // Collects the full ID list before any filtering; synchronized on this manager instance.
    return blobStore.getDirectPathBlobIdStream(Upload.DOCKER_BLOB_PREFIX).collect(Collectors.toList());
  }

  /**
   * Removes uploads that have a 'created' date older than 'now' - the provided age.
   *
   *
   * @param age a duration used to identify old incomplete uploads
   */
  @Override
  public void purgeUploads(final Duration age) {
    synchronized (incompleteUploadsLock) {
      BlobStore blobStore = blobStoreProvider.get();

      // Cancellation is checked once, before the scan begins.
      CancelableHelper.checkCancellation();

      // Captured once so that every blob is judged against the same instant.
      final Instant nowTimestamp = Instant.now();
      // Each blob is judged by its own creation time, not by the upload it belongs to. With an age
      // of 24 hours, a blob created 25 hours ago is purged and one created 23 hours ago is kept.
      List<BlobId> directPathBlobId = getBlobsIds(blobStore);
      directPathBlobId
          .stream()
          .filter(blobId -> blobIsNotDeleted(blobId, blobStore))
          .map(blobId -> getIncompleteUploadBlob(blobId, blobStore))
          .filter(Objects::nonNull)
          .filter(blob -> Instant.ofEpochMilli(blob.getMetrics().getCreationTime().toInstant().toEpochMilli()).plus(age).isBefore(nowTimestamp))
          .forEach(blob -> purgeIncompleteUploadBlob(blob.getId(), blobStore));
    }
  }

  /**
   * Returns false both when the store has no attributes for the ID and when the attributes are
   * marked deleted.
   */
  private static boolean blobIsNotDeleted(BlobId blobId, BlobStore blobStore) {
    Optional<BlobAttributes> blobAttributes = Optional.ofNullable(blobStore.getBlobAttributes(blobId));
    if (blobAttributes.isPresent() && !blobAttributes.get().isDeleted()) {
      return true;
    }

    return false;
  }

  /**
   * Equal names map to the same stripe; the finally block releases the lock even when the supplier
   * throws.
   */
  private Upload lockUpload(String name, Supplier<Upload> supplier) {
    Lock lock = createStriped.get(name);
    lock.lock();
    log.trace("Lock acquired for {}.", name); //NOSONAR
    try {
      return supplier.get();
    }
    finally {
      lock.unlock();
      log.trace("Lock released for {}.", name); //NOSONAR
    }
  }
}

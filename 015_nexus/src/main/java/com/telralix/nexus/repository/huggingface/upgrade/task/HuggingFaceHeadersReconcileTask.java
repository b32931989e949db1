/*
 * Walks every blob-backed asset of each HuggingFace repository in parallel and copies the asset's
 * "huggingface" attributes into the blob headers as "huggingface.<key>" entries whenever any of
 * them is absent. jobStream resolves the repository's blob store from its storage configuration
 * and maps each asset to a Runnable that the parallel task support runs. Each Runnable calls
 * reconcileHeaders and then bumps two shared atomic counters. Those counters feed the progress log
 * and the final result string, so they total across every repository this instance handles.
 */
package com.telralix.nexus.repository.huggingface.upgrade.task;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryParallelTaskSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Repair blobs on which the huggingface headers are missing
 */
@Component
@TaskLogging(TaskLogType.TASK_LOG_ONLY)
@Scope("prototype")
public class HuggingFaceHeadersReconcileTask
    extends RepositoryParallelTaskSupport
    implements Cancelable
{
  private final BlobStoreManager blobStoreManager;

  /**
   * Incremented from concurrently running jobs, so it must stay atomic; it counts every asset a
   * job finished, whether updated or not.
   */
  private final AtomicInteger processed = new AtomicInteger();

  private final AtomicInteger updated = new AtomicInteger();

  @Inject
  public HuggingFaceHeadersReconcileTask(
      final BlobStoreManager blobStoreManager,
      @Value("${huggingface.headers.reconcile.concurrencyLimit:5}") final int concurrencyLimit,
      @Value("${huggingface.headers.reconcile.queueCapacity:15}") final int queueCapacity)
  {
    // Both limits come from properties, with defaults of 5 and 15 when unset.
    super(concurrencyLimit, queueCapacity);
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
  }

  @Override
  public String getMessage() {
    return String.format("Reconciling HuggingFace headers for repositories '%s'", getRepositoryField());
  }

  @Override
  protected Object result() {
    return String.format("Processed %d assets, updated %d assets", processed.get(),updated.get());
  }

  @Override
  protected Stream<Runnable> jobStream(
      final ProgressLogIntervalHelper progress, final Repository repository)
  {
    log.info("Processing HuggingFace repository: {}", repository.getName());

    BlobStore blobStore = getBlobStore(repository);
    // Null when the configuration, the storage map or the blobStoreName string is missing, or the
    // manager has no such store; an empty stream skips the repository without failing the task.
    if (blobStore == null) {
      log.error("Unable to obtain blobstore for repository {}", repository.getName());
      return Stream.of();
    }

    // Assets are streamed through the eager browse continuation; ones without a blob are dropped
    // because they have no header to repair.
    return Continuations.streamOf(repository.facet(ContentFacet.class).assets()::browseEager)
        .filter(Asset::hasBlob)
        .map(asset -> createJob(progress, repository, blobStore, asset));
  }

  private Runnable createJob(
      final ProgressLogIntervalHelper progress,
      final Repository repository,
      final BlobStore blobStore,
      final FluentAsset asset)
  {
    return () -> {
      // Checked inside each job so a cancelled task stops before touching more blobs, even for
      // jobs already queued.
      CancelableHelper.checkCancellation();
      boolean wasUpdated = reconcileHeaders(repository, blobStore, asset);

      processed.incrementAndGet();

      if (wasUpdated) {
        updated.incrementAndGet();
      }

      progress.info("Processed {} assets, updated {} blobs", processed.get(), updated.get());
    };
  }

  /**
   * Copies the asset's huggingface attributes into the blob headers when any of them are missing.
   * Returns true if the blob attributes were rewritten.
   */
  private boolean reconcileHeaders(
      final Repository repository,
      final BlobStore blobStore,
      final FluentAsset asset)
  {
    return asset.blob()
        .map(assetBlob -> {
          BlobId blobId = assetBlob.blobRef().getBlobId();

          BlobAttributes attributes = blobStore.getBlobAttributes(blobId);
          if (attributes == null) {
            log.warn("Failed to read blob for {} in {}", asset.path(), repository);
            return false;
          }

          // Example: keys {a, b} require headers "huggingface.a" and "huggingface.b"; with only
          // "huggingface.a" present, missingHeaders is true. An empty attribute set passes
          // allMatch, so nothing is rewritten.
          boolean missingHeaders = !asset.attributes("huggingface").keys().stream()
              .map(key -> "%s.%s".formatted("huggingface", key))
              .allMatch(attributes.getHeaders()::containsKey);

          if (!missingHeaders) {
            log.debug("No missing headers for {} in {}", asset.path(), repository);
            return false;
          }

          // Every entry is written, not only the missing ones, overwriting existing values with
          // each value's toString().
          asset.attributes("huggingface").forEach(entry ->
              attributes.getHeaders().put(
                  "%s.%s".formatted("huggingface", entry.getKey()),
                  entry.getValue().toString()));

          // The header map was changed in place above; this call persists it, so without it the
          // repair would not be stored.
          blobStore.setBlobAttributes(blobId, attributes);

          return true;
        })
        .orElse(false);
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    // Narrows the "*" selection from the migration step to huggingface-format repositories.
    return "huggingface".equals(repository.getFormat().getValue());
  }

  private BlobStore getBlobStore(final Repository repository) {
    return Optional.ofNullable(repository.getConfiguration())
        .map(config -> config.getAttributes().get("storage"))
        .filter(Map.class::isInstance)
        .map(Map.class::cast)
        .map(attributes -> attributes.get("blobStoreName"))
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(blobStoreManager::get)
        .orElse(null);
  }
}

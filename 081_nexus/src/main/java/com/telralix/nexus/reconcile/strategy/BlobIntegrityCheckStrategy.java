/*
 * Classifies one blob, described by a TaskContext, into a reconcile issue Type and an Action,
 * returned together as a StrategyResult. check runs ordered tests: whether bytes and properties
 * exist in the blob store, the soft-delete flag, whether asset records reference the blob, and
 * whether the referencing asset blob has the same id and SHA-1. The private helpers build a
 * BlobRef from the repository's content facet and the blob store name, then query the asset stores
 * with it. The first test that matches decides the result, so reordering the branches changes
 * which issue is reported.
 */
package com.telralix.nexus.reconcile.strategy;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.task.TaskContext;

import jakarta.inject.Singleton;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.reconcile.Action.DELETE_RECORDS;
import static com.telralix.nexus.reconcile.Action.NOTIFY;
import static com.telralix.nexus.reconcile.Action.RECREATE_BLOB_PROPERTIES;
import static com.telralix.nexus.reconcile.Action.RECREATE_RECORDS;
import static com.telralix.nexus.reconcile.Action.RESTORE_SOFT_DELETE;
import static com.telralix.nexus.reconcile.Type.ASSET_REFERENCES_SOFT_DELETED;
import static com.telralix.nexus.reconcile.Type.BLOB_DATA_MISSING;
import static com.telralix.nexus.reconcile.Type.BLOB_MISSED;
import static com.telralix.nexus.reconcile.Type.BLOB_RECORD_MISSING;
import static com.telralix.nexus.reconcile.Type.BLOB_SOFT_DELETED;
import static com.telralix.nexus.reconcile.Type.CREATE_PROPERTIES_FILE;
import static com.telralix.nexus.reconcile.Type.INVALID_STATE_SOFT_DELETED;
import static com.telralix.nexus.reconcile.strategy.StrategyResult.noAction;

@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class BlobIntegrityCheckStrategy
    extends ComponentSupport
{
  public StrategyResult check(final TaskContext context) {
    BlobId blobId = context.getBlobId();

    boolean bytesMissing = !context.getBlobStore().bytesExists(blobId);
    boolean propertiesMissing = context.getBlobAttributes() == null;

    if (bytesMissing && propertiesMissing) {
      log.warn("Blob properties file and blob bytes are missing for blob with id: {} in repository: {}", blobId,
          context.getRepositoryName());
      // In notify-only mode the missing-data case is reported, but no records are deleted.
      if (context.isOnlyNotify()) {
        return new StrategyResult(BLOB_DATA_MISSING, NOTIFY);
      }
      return new StrategyResult(BLOB_DATA_MISSING, DELETE_RECORDS);
    }

    boolean softDeleted = Optional.ofNullable(context.getBlobAttributes()).map(BlobAttributes::isDeleted).orElse(
        false);

    // A soft-deleted blob whose bytes are missing passes this branch and goes on to the reference
    // checks below.
    if (bytesMissing && !softDeleted) {
      log.warn("Blob bytes are missing for blob with id: {} in repository: {}", blobId, context.getRepositoryName());
      return new StrategyResult(BLOB_MISSED, NOTIFY);
    }

    // Reached only when the bytes are present, because the case with both files missing has
    // already returned.
    if (propertiesMissing) {
      log.warn("Blob properties file is missing for blob with id: {} in repository: {}", blobId,
          context.getRepositoryName());
      return new StrategyResult(CREATE_PROPERTIES_FILE, RECREATE_BLOB_PROPERTIES);
    }

    boolean assetRecordsExist = assetRecordsExist(context.getBlobStore(), context);

    if (!softDeleted && !assetRecordsExist) {
      log.warn("The record in DB is missed for blob: {} in repository: {}", blobId, context.getRepositoryName());
      return new StrategyResult(BLOB_RECORD_MISSING, RECREATE_RECORDS);
    }

    Optional<AssetBlob> assetBlob = findAssetBlob(context);

    // A soft-deleted blob with no asset blob for its path and repository is only reported.
    if (softDeleted && assetBlob.isEmpty()) {
      log.debug("The blob with id: {} is soft deleted in repository: {}", blobId, context.getRepositoryName());
      return new StrategyResult(BLOB_SOFT_DELETED, NOTIFY);
    }

    // With no asset blob, the id check defaults to true while sha1Matched defaults to false.
    boolean isSameBlobId = assetBlob.map(AssetBlob::blobRef).map(BlobRef::getBlobId)
        .map(assetBlobId -> assetBlobId.equals(blobId)).orElse(true);
    boolean sha1Matched = assetBlob.map(x -> sha1Matches(x, context)).orElse(false);

    // Example: a soft-deleted blob with an equal SHA-1 and the same blob id gives
    // RESTORE_SOFT_DELETE. The same id with a differing or absent SHA-1 falls through to the next
    // branch and only notifies.
    if (softDeleted && sha1Matched && isSameBlobId) {
      return new StrategyResult(ASSET_REFERENCES_SOFT_DELETED, RESTORE_SOFT_DELETE);
    }
    if (softDeleted && isSameBlobId) {
      return new StrategyResult(INVALID_STATE_SOFT_DELETED, NOTIFY);
    }

    // Reached when the blob is not soft-deleted and has asset records, or when it is soft-deleted
    // but its asset blob points at a different blob id.
    return noAction();
  }

  /**
   * Builds a BlobRef and asks the content facet's asset store whether records exist for it at the
   * context's path and repository. The cast throws ClassCastException if the facet is not a
   * ContentFacetSupport.
   */
  private boolean assetRecordsExist(final BlobStore blobStore, final TaskContext context) {
    BlobRef blobRef = createBlobRef(blobStore, context.getRepository(), context.getBlobId());
    ContentFacetSupport contentFacetSupport = (ContentFacetSupport) context.getRepository()
        .facet(ContentFacet.class);
    return contentFacetSupport.stores().assetStore.assetRecordsExist(blobRef, context.getPath(), context.getRepositoryName());
  }

  /**
   * Returns false when the attributes, metrics or stored SHA-1 are absent. Otherwise it compares
   * the stored SHA-1 with the asset blob checksum keyed by the SHA1 algorithm name, so a missing
   * checksum also gives false.
   */
  private boolean sha1Matches(final AssetBlob assetBlob, final TaskContext context) {
    if (context.getBlobAttributes() == null) {
      return false;
    }
    return Optional.ofNullable(context.getBlobAttributes().getMetrics()).map(BlobMetrics::getSha1Hash)
        .map(value -> value.equals(assetBlob.checksums().get(HashAlgorithm.SHA1.name()))).orElse(false);
  }

  private Optional<AssetBlob> findAssetBlob(final TaskContext context) {
    BlobRef blobRef = createBlobRef(context.getBlobStore(), context.getRepository(), context.getBlobId());
    ContentFacetSupport contentFacetSupport = (ContentFacetSupport) context.getRepository()
        .facet(ContentFacet.class);
    return contentFacetSupport.stores().assetBlobStore.readAssetBlobByPathAndRepository(
        blobRef, context.getPath(), context.getRepositoryName());
  }

  /**
   * Combines the content facet's node name, the blob store's configured name, and the blob id's
   * unique string and created reference.
   */
  private BlobRef createBlobRef(final BlobStore blobStore, final Repository repository, final BlobId blobId) {
    ContentFacetSupport contentFacetSupport = (ContentFacetSupport) repository.facet(ContentFacet.class);
    String blobStoreName = blobStore.getBlobStoreConfiguration().getName();
    return new BlobRef(contentFacetSupport.nodeName(), blobStoreName, blobId.asUniqueString(),
        blobId.getBlobCreatedRef());
  }
}

/*
 * Restores Rubygems assets from stored blobs into a datastore-backed repository by filling in the
 * hooks of BaseRestoreBlobStrategy. createRestoreData wraps each blob with its properties, blob
 * store and the repository manager, and canAttemptRestore rejects repositories without a
 * RubygemsContentFacet. createAssetFromBlob and isComponentRequired both read the asset kind from
 * the blob name, so gems and gemspecs get a component while the bundler and specs index files do
 * not. after runs a metadata repair of the whole repository, but only when asset updates are
 * enabled.
 */
package com.telralix.nexus.blobstore.restore.datastore;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsRepairMetadata;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacet;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;

@Singleton
@Named("rubygems")
public class RubygemsRestoreBlobStrategy
  extends BaseRestoreBlobStrategy<DataStoreRestoreBlobData>
{
  /**
   * Passed into every DataStoreRestoreBlobData built by createRestoreData; this class does not use
   * it otherwise.
   */
  private final RepositoryManager repositoryManager;

  /**
   * Used only by after, to repair repository-wide Rubygems metadata once restoring is done.
   */
  private final RubygemsRepairMetadata rubygemsRepairMetadata;

  @Inject
  protected RubygemsRestoreBlobStrategy(final DryRunPrefix dryRunPrefix,
                                        final RepositoryManager repositoryManager,
                                        final RubygemsRepairMetadata rubygemsRepairMetadata)
  {
    super(dryRunPrefix);
    this.repositoryManager = repositoryManager;
    this.rubygemsRepairMetadata = rubygemsRepairMetadata;
  }

  /**
   * A false result, logged as a warning with the repository name, is how a repository lacking the
   * Rubygems content facet is reported as unrestorable.
   */
  protected boolean canAttemptRestore(@Nonnull final DataStoreRestoreBlobData data) {
    final Repository repository = data.getRepository();
    if (!repository.optionalFacet(RubygemsContentFacet.class).isPresent()) {
      log.warn("Skipping as Rubygems Facet not found on repository: {}", repository.getName());
      return false;
    }

    return true;
  }

  @Override
  protected void createAssetFromBlob(final Blob assetBlob, final DataStoreRestoreBlobData data) throws IOException {

    // Fetched with facet() and no optional check, unlike canAttemptRestore.
    final RubygemsContentFacet facet = data.getRepository().facet(RubygemsContentFacet.class);
    final String blobName = data.getBlobName();
    // The coordinate and the kind are both parsed from the same blob name, but only the GEM and
    // GEMSPEC branches use the coordinate.
    final GemCoordinate gemCoordinate = GemCoordinate.fromPath(blobName);
    final AssetKind assetKind = AssetKind.matching(blobName);

    // Restore from a detached payload over the stored blob rather than from the given assetBlob.
    DetachedBlobPayload detachedBlobPayload = new DetachedBlobPayload(data.getBlob());

    switch (assetKind) {
      case GEM:
        facet.restoreGem(blobName, gemCoordinate, detachedBlobPayload);
        break;
      case GEMSPEC:
        // The gemspec asset is tied to a component that is fetched or created from the gem
        // coordinate, and its content is then written with updateAsset.
        final FluentAsset gemSpecAsset = facet.getOrCreateGemspecAsset(
            facet.getOrCreateGemComponent(gemCoordinate), gemCoordinate);

        facet.updateAsset(gemSpecAsset, detachedBlobPayload);
        break;
      // These two kinds share one facet call that takes the kind as an argument, so they differ
      // only in the AssetKind passed.
      case BUNDLER_API_DEPENDENCIES:
      case SPECS_INDEX:
        facet.restoreAsset(blobName, assetKind, detachedBlobPayload);
        break;
      // Any other kind is rejected with an IllegalArgumentException that has no message, so no
      // asset is created.
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  protected String getAssetPath(@Nonnull final DataStoreRestoreBlobData data) {
    // The asset path is the blob name unchanged, the same string used for kind and coordinate
    // matching.
    return data.getBlobName();
  }

  @Override
  protected DataStoreRestoreBlobData createRestoreData(Properties properties, Blob blob, BlobStore blobStore) {
    return new DataStoreRestoreBlobData(blob, properties, blobStore, repositoryManager);
  }

  @Override
  protected boolean isComponentRequired(DataStoreRestoreBlobData data) {
    // Returns true only for GEM and GEMSPEC, the two kinds whose restore branches build or use a
    // gem component; for example, a SPECS_INDEX blob returns false.
    AssetKind assetKind = AssetKind.matching(data.getBlobName());
    if (!assetKind.equals(AssetKind.GEM) && !assetKind.equals(AssetKind.GEMSPEC)) {
      return false;
    }
    return true;
  }

  /**
   * Repairs the Rubygems metadata of the repository after restore when asset updates are enabled.
   */
  public void after(final boolean updateAssets, final Repository repository) {
    // When updates are disabled, the repair is skipped and only an info line is logged.
    if (updateAssets) {
      rubygemsRepairMetadata.repairRepository(repository);
    }
    else {
      log.info("Updating assets disabled so not running repair of Rubygems metadata");
    }
  }
}

/*
 * Restores Rubygems assets from stored blobs into an Orient-backed repository by filling in the
 * hooks of OrientBaseRestoreBlobStrategy. createRestoreData turns generic RestoreBlobData into
 * RubygemsRestoreBlobData through the injected factory, and the later hooks read the asset kind,
 * gem coordinate and path from that object. canAttemptRestore and assetExists consult the
 * repository's OrientRubygemsContentFacet, and createAssetFromBlob sends each asset kind to its
 * own facet restore method. For gems and gemspecs, a component is required and is looked up by
 * name and version. after repairs the repository's Rubygems metadata when asset updates are
 * enabled.
 */
package com.telralix.nexus.blobstore.restore.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.blobstore.restore.RubygemsRestoreBlobData;
import com.telralix.nexus.blobstore.restore.RubygemsRestoreBlobDataFactory;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.blobstore.restore.orient.OrientBaseRestoreBlobStrategy;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.orient.OrientRubygemsContentFacet;
import org.sonatype.nexus.repository.rubygems.orient.OrientRubygemsRepairMetadata;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Query;

@Named("rubygems")
@Singleton
public class OrientRubygemsRestoreBlobStrategy
    extends OrientBaseRestoreBlobStrategy<RubygemsRestoreBlobData>
{
  /**
   * Builds the Rubygems-specific restore data that every other hook in this class reads.
   */
  private final RubygemsRestoreBlobDataFactory rubygemsRestoreBlobDataFactory;

  /**
   * Used only by after, to repair repository-wide Rubygems metadata.
   */
  private final OrientRubygemsRepairMetadata rubygemsRepairMetadata;

  @Inject
  public OrientRubygemsRestoreBlobStrategy(
      final NodeAccess nodeAccess,
      final RepositoryManager repositoryManager,
      final BlobStoreManager blobStoreManager,
      final DryRunPrefix dryRunPrefix,
      final RubygemsRestoreBlobDataFactory rubygemsRestoreBlobDataFactory,
      final OrientRubygemsRepairMetadata rubygemsRepairMetadata)
  {
    super(nodeAccess, repositoryManager, blobStoreManager, dryRunPrefix);
    // checkNotNull makes construction fail at once with a NullPointerException instead of failing
    // later during a restore.
    this.rubygemsRestoreBlobDataFactory = Preconditions.checkNotNull(rubygemsRestoreBlobDataFactory);
    this.rubygemsRepairMetadata = Preconditions.checkNotNull(rubygemsRepairMetadata);
  }

  @Override
  protected RubygemsRestoreBlobData createRestoreData(final RestoreBlobData data) {
    // All parsing of kind, coordinate and path happens inside the factory, so those values are
    // fixed once per blob.
    return rubygemsRestoreBlobDataFactory.create(data);
  }

  @Override
  protected boolean canAttemptRestore(@Nonnull final RubygemsRestoreBlobData data) {
    final Repository repository = data.getBlobData().getRepository();
    // The facet is looked up as optional here, so a missing facet yields a logged warning and a
    // false result instead of an exception.
    final Optional<OrientRubygemsContentFacet> rubygemsContentFacet = repository.optionalFacet(OrientRubygemsContentFacet.class);
    if (!rubygemsContentFacet.isPresent()) {
      log.warn("Skipping as RubygemsContentFacet not found on repository: {}", repository.getName());
      return false;
    }

    return true;
  }

  @Override
  protected String getAssetPath(@Nonnull final RubygemsRestoreBlobData data) {
    // Uses the path from the restore data, while assetExists checks the raw blob name.
    return data.getPath();
  }

  @Override
  protected boolean assetExists(@Nonnull final RubygemsRestoreBlobData data) {

    final RestoreBlobData blobData = data.getBlobData();
    final Repository repository = blobData.getRepository();

    final OrientRubygemsContentFacet rubygemsContentFacet = repository.facet(OrientRubygemsContentFacet.class);

    // The existence check is delegated entirely to the facet, keyed on the blob name.
    return rubygemsContentFacet.assetExists(blobData.getBlobName());
  }

  @Override
  protected void createAssetFromBlob(
      @Nonnull final AssetBlob assetBlob, @Nonnull final RubygemsRestoreBlobData restoreBlobData)
      throws IOException
  {
    final Repository repository = restoreBlobData.getBlobData().getRepository();
    final OrientRubygemsContentFacet facet = repository.facet(OrientRubygemsContentFacet.class);

    // Unlike the datastore strategy, each of the four kinds has its own facet method; GEM and
    // GEMSPEC take the gem coordinate, and the other two take the path.
    switch (restoreBlobData.getAssetKind()) {
      case GEM:
        facet.restoreGem(restoreBlobData.getGemCoordinate(), assetBlob);
        break;
      case GEMSPEC:
        facet.restoreGemSpec(restoreBlobData.getGemCoordinate(), assetBlob);
        break;
      case BUNDLER_API_DEPENDENCIES:
        facet.restoreBundlerApi(restoreBlobData.getPath(), assetBlob);
        break;
      case SPECS_INDEX:
        facet.restoreSpecsIndex(restoreBlobData.getPath(), assetBlob);
        break;
      default:
        // Kinds outside the four handled cases are rejected with an IllegalArgumentException that
        // has no message.
        throw new IllegalArgumentException();
    }
  }

  @Nonnull
  @Override
  protected List<HashAlgorithm> getHashAlgorithms() {
    // A new mutable list is built on each call, holding SHA1 first and then MD5.
    return Lists.newArrayList(HashAlgorithm.SHA1, HashAlgorithm.MD5);
  }

  /**
   * Repairs the Rubygems metadata of the repository after restore when asset updates are enabled.
   */
  @Override
  public void after(final boolean updateAssets, final Repository repository) {
    // When updates are disabled, only an info message is logged, and the metadata stays as the
    // restore left it.
    if (updateAssets) {
      rubygemsRepairMetadata.repairRepository(repository);
    }
    else {
      log.info("Updating assets disabled so not running repair of Rubygems metadata");
    }
  }

  @Override
  protected boolean componentRequired(@Nonnull final RubygemsRestoreBlobData data) throws IOException {
    AssetKind assetKind = data.getAssetKind();
    // True only for GEM and GEMSPEC; for example, a BUNDLER_API_DEPENDENCIES blob returns false,
    // so getComponentQuery is only relevant for the two gem kinds.
    if (!assetKind.equals(AssetKind.GEM) && !assetKind.equals(AssetKind.GEMSPEC)) {
      return false;
    }
    return true;
  }

  @Override
  protected Query getComponentQuery(@Nonnull final RubygemsRestoreBlobData data) {
    GemCoordinate coordinate = data.getGemCoordinate();
    // Matches the component by both fields; for a coordinate with name "rake" and version
    // "13.0.0", the query is name = "rake" and version = "13.0.0", using the version string from
    // the gem version.
    return Query.builder().where("name").eq(coordinate.getName()).and("version").eq(coordinate.getGemVersion().getVersion()).build();
  }

  @Override
  protected Repository getRepository(@Nonnull final RubygemsRestoreBlobData data) {
    // Resolves the repository through the wrapped generic restore data, the same way the other
    // hooks here do.
    return data.getBlobData().getRepository();
  }
}

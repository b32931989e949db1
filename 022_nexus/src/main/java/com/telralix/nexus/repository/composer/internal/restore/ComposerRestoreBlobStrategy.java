/*
 * Rebuilds Composer assets from blobs during a blob store restore. Restore data is built from each
 * blob's properties together with the repository manager. Repositories without the Composer
 * content facet are skipped. Each remaining blob is written back through that facet, either as a
 * package archive or as a manifest, depending on whether its name matches the zip path pattern.
 * Every restored asset requires a component, and no work runs after the restore.
 */
package com.telralix.nexus.repository.composer.internal.restore;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.composer.internal.facets.ComposerContentFacet;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("composer")
@Singleton
public class ComposerRestoreBlobStrategy extends BaseRestoreBlobStrategy<DataStoreRestoreBlobData>
{
  /**
   * Matches names such as /acme/tool/1.2.0/tool-1.2.0.zip, yielding vendor acme, package tool,
   * version 1.2.0 and name tool-1.2.0; createAssetFromBlob treats a null result as no match.
   */
  private static TokenParser zipTokenParser = new TokenParser("/{vendor:.+}/{package:.+}/{version:.+}/{name:.*}.zip");

  private final RepositoryManager repositoryManager;

  @Inject
  public ComposerRestoreBlobStrategy(final DryRunPrefix dryRunPrefix, final RepositoryManager repositoryManager) {
    super(dryRunPrefix);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  protected boolean canAttemptRestore(@Nonnull final DataStoreRestoreBlobData data) {
    Repository repository = data.getRepository();
    // Blobs whose repository lacks the Composer content facet are not restored, and the warning
    // names that repository.
    if (repository.optionalFacet(ComposerContentFacet.class).isPresent()) {
      return true;
    }
    log.warn("Skipping as Composer Facet not found on repository: {}", repository.getName());
    return false;
  }

  @Override
  protected void createAssetFromBlob(final Blob assetBlob,
                                     final DataStoreRestoreBlobData data) throws IOException
  {
    // This is the same facet that canAttemptRestore checks for.
    ComposerContentFacet composerContentFacet = data.getRepository().facet(ComposerContentFacet.class);
    Map<String, String> tokens = zipTokenParser.parse(data.getBlobName());

    // A name matching the archive pattern is stored with its parsed coordinates; any other name
    // goes to putManifest.
    if (Objects.nonNull(tokens)) {
      composerContentFacet.put(data.getBlobName(), tokens, new DetachedBlobPayload(assetBlob));
    }
    else {
      composerContentFacet.putManifest(data.getBlobName(), new DetachedBlobPayload(assetBlob));
    }
  }

  @Override
  public void after(final boolean updateAssets, final Repository repository) {
    // no tasks to run
  }

  /**
   * The blob name is used unchanged as the asset path, the same value that createAssetFromBlob
   * parses.
   */
  @Override
  protected String getAssetPath(@Nonnull final DataStoreRestoreBlobData data) {
    return data.getBlobName();
  }

  @Override
  protected DataStoreRestoreBlobData createRestoreData(final Properties properties,
                                                       final Blob blob,
                                                       final BlobStore blobStore) {
    // The repository manager is handed to the restore data, which supplies the getRepository calls
    // used above.
    return new DataStoreRestoreBlobData(blob, properties, blobStore, repositoryManager);
  }

  /**
   * Returns true for every blob, whether it is stored as an archive or as a manifest.
   */
  @Override
  protected boolean isComponentRequired(final DataStoreRestoreBlobData data) {
    return true;
  }
}

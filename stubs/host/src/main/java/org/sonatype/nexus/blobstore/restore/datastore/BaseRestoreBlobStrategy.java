/*
 * Stand-in for the host's blob restore base: a blob of a repository whose asset is gone is made an asset again
 * by the format's strategy (nothing is written on a dry run).
 */
package org.sonatype.nexus.blobstore.restore.datastore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobStrategy;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

public abstract class BaseRestoreBlobStrategy<T extends DataStoreRestoreBlobData>
    extends ComponentSupport
    implements RestoreBlobStrategy
{
  private final DryRunPrefix dryRunPrefix;

  protected BaseRestoreBlobStrategy(final DryRunPrefix dryRunPrefix) {
    this.dryRunPrefix = dryRunPrefix;
  }

  @Override
  public void restore(final Properties properties, final Blob blob, final BlobStore blobStore, final boolean isDryRun) {
    T data = createRestoreData(properties, blob, blobStore);
    if (data.getRepository() == null || !canAttemptRestore(data)) {
      return;
    }
    String path = getAssetPath(data);
    if (data.getRepository().facet(ContentFacet.class).assets().path(path).find().isPresent()) {
      log.debug("Skipping {}: its asset exists", path);
      return;
    }
    log.info("{}Restoring asset {} of {}", isDryRun ? dryRunPrefix.get() : "", path, data.getRepository().getName());
    if (!isDryRun) {
      try {
        createAssetFromBlob(blob, data);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  @Override
  public abstract void after(boolean updateAssets, Repository repository);

  protected abstract boolean canAttemptRestore(T data);

  protected abstract void createAssetFromBlob(Blob assetBlob, T data) throws IOException;

  protected abstract String getAssetPath(T data);

  protected abstract T createRestoreData(Properties properties, Blob blob, BlobStore blobStore);

  protected abstract boolean isComponentRequired(T data);
}

/*
 * Stand-in for the host's blob restore API: a format's way of making the asset of a blob again (bean qualified by
 * the format).
 */
package org.sonatype.nexus.blobstore.restore;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;

public interface RestoreBlobStrategy
{
  void restore(Properties properties, Blob blob, BlobStore blobStore, boolean isDryRun);

  void after(boolean updateAssets, Repository repository);
}

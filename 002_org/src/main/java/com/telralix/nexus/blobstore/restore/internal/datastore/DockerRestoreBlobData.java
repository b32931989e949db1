/*
 * A Docker-typed restore blob record that adds nothing to DataStoreRestoreBlobData: the blob, its
 * properties, the blob store and the repository manager go straight to the parent constructor.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * A blob of a Docker repository to restore.
 */
public class DockerRestoreBlobData
    extends DataStoreRestoreBlobData
{
  public DockerRestoreBlobData(
      final Blob blob,
      final Properties properties,
      final BlobStore blobStore,
      final RepositoryManager repositoryManager)
  {
    super(blob, properties, blobStore, repositoryManager);
  }
}

/*
 * Stand-in for the host's blob restore: a blob to restore with its properties (headers kept as "@<header>"),
 * its blob store, and the repository its "@Bucket.repo-name" names.
 */
package org.sonatype.nexus.blobstore.restore.datastore;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

public class DataStoreRestoreBlobData
{
  private final Blob blob;

  private final Properties properties;

  private final BlobStore blobStore;

  private final RepositoryManager repositoryManager;

  public DataStoreRestoreBlobData(final Blob blob, final Properties properties, final BlobStore blobStore,
                                  final RepositoryManager repositoryManager)
  {
    this.blob = blob;
    this.properties = properties;
    this.blobStore = blobStore;
    this.repositoryManager = repositoryManager;
  }

  public Blob getBlob() {
    return blob;
  }

  public BlobStore getBlobStore() {
    return blobStore;
  }

  public String getBlobName() {
    return properties.getProperty("@" + BlobStore.BLOB_NAME_HEADER);
  }

  public Repository getRepository() {
    String name = properties.getProperty("@Bucket.repo-name");
    return name != null ? repositoryManager.get(name) : null;
  }
}

/*
 * Stand-in for the older host's repository API: the Maven facet of a repository.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface MavenRepository
    extends Repository
{
  GavCalculator getGavCalculator();

  RepositoryPolicy getRepositoryPolicy();

  MetadataManager getMetadataManager();

  /**
   * Whether the item is a maven-metadata.xml file (or one of its checksums).
   */
  boolean isMavenMetadata(StorageItem item);

  /**
   * Stores the artifact and the SHA-1 and MD5 checksum files beside it.
   */
  void storeItemWithChecksums(ResourceStoreRequest request, InputStream is, Map<String, String> userAttributes)
      throws UnsupportedStorageOperationException, IllegalOperationException, AccessDeniedException, IOException;

  /**
   * Deletes the item and its checksum files.
   */
  void deleteItemWithChecksums(boolean fromTask, ResourceStoreRequest request)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, IOException;
}

/*
 * Stand-in for the older host's repository API: keeps the metadata files a repository derives from its content.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ResourceStoreRequest;

public interface RepositoryMetadataManager
{
  /**
   * Makes the cached metadata under the request's path be fetched anew; true when anything was expired.
   */
  boolean expireMetadataCaches(ResourceStoreRequest request);
}

package com.telralix.nexus.index.m2;

import com.telralix.index.api.Searcher;
import com.telralix.nexus.index.base.NexusIndexer;
import com.telralix.nexus.index.base.ResourcePath;

import java.util.Collection;

import org.sonatype.nexus.proxy.maven.MavenHostedRepository;
import org.sonatype.nexus.proxy.maven.MavenProxyRepository;
import org.sonatype.nexus.proxy.maven.MavenRepository;

/**
 * A {@link NexusIndexer} as component.
 */
public interface M2IndexService {

  /**
   * Creates an index for the specified repository and adds all necessary/required structures.
   * 
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @throws M2IndexServiceException
   *             if the index cannot be created.
   */
  void addIndex(MavenHostedRepository repository)
      throws M2IndexServiceException;

  /**
   * Creates an index for the specified repository and adds all necessary/required structures. Derived
   * indexes (such as proxy synchronized index) and searchers are also created.
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @throws M2IndexServiceException
   *             if the index cannot be created.
   */
  void addIndex(MavenProxyRepository repository)
      throws M2IndexServiceException;

  /**
   * Removes all index associated with the specified repository and removes all necessary structures.
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @throws M2IndexServiceException
   *             if an error occurs during unregistration
   */
  void removeIndex(MavenRepository repository)
      throws M2IndexServiceException;

  /**
   * Returns an indexer for the provided repository (or {@code null} if not possible).
   *
   * @param repositoryId
   *            the repository, cannot be {@code null}
   * @return the associated indexer (or {@code null} if no matching indexer is available).
   */
  NexusIndexer indexer(String repositoryId);

  /**
   * Returns a searcher for the provided repository (or {@code null} if not possible).
   *
   * @param repositoryId
   *            the repository, cannot be {@code null}
   * @return the associated searcher (or {@code null} if no matching searcher is available).
   */
  Searcher searcher(String repositoryId);

  /**
   * Adds/updates indexed metadata for the specified resources in the provided repository.
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @param update
   *            whether the indexed metadata should be update or not.
   * @param resources
   *            the resources to add/update.
   * @throws M2IndexServiceException
   *             if something went wrong while adding/updating indexed metadata
   */
  void indexMetadata(MavenRepository repository, boolean update, ResourcePath... resources)
      throws M2IndexServiceException;

  /**
   * Adds/updates indexed metadata for the specified resources in the provided repository.
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @param update
   *            whether the indexed metadata should be update or not.
   * @param resources
   *            the resources to add/update.
   * @throws M2IndexServiceException
   *             if something went wrong while adding/updating indexed metadata
   */
  void indexMetadata(MavenRepository repository, boolean update, Collection<ResourcePath> resources)
      throws M2IndexServiceException;

  /**
   * Removes from the index all indexed metadata for specified resources (if any).
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @param resources
   *            the resources to remove the indexed metadata for
   * @throws M2IndexServiceException
   *             if something went wrong while removing indexed metadata
   */
  void removeMetadata(MavenRepository repository, ResourcePath... resources)
      throws M2IndexServiceException;

  /**
   * Removes from the index all indexed metadata for specified resources (if any).
   *
   * @param repository
   *            the indexed repository. Must not be {@code null}.
   * @param resources
   *            the resources to remove the indexed metadata for
   * @throws M2IndexServiceException
   *             if something went wrong while removing indexed metadata
   */
  void removeMetadata(MavenRepository repository, Collection<ResourcePath> resources)
      throws M2IndexServiceException;
}

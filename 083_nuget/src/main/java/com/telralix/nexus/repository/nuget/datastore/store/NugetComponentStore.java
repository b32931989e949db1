/*
 * Looks up NuGet components by package id, and optionally by version, through the DAO's
 * case-insensitive query. Each lookup first turns the Repository into the content repository id
 * its ContentFacet holds. The one-argument form passes null as the version, a value the DAO's
 * version parameter is marked as accepting.
 */
package com.telralix.nexus.repository.nuget.datastore.store;

import java.util.List;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.store.ComponentData;
import org.sonatype.nexus.repository.content.store.ContentStoreEventSupport;

/**
 * The components of NuGet repositories: a package's versions found by id (and version) whatever their case.
 */
public class NugetComponentStore
    extends ContentStoreEventSupport<NugetComponentDAO>
{
  public NugetComponentStore(
      final DataSessionSupplier sessionSupplier,
      final String contentStoreName,
      final Class<NugetComponentDAO> daoClass)
  {
    super(sessionSupplier, contentStoreName, daoClass);
  }

  public List<ComponentData> findComponentsCaseInsensitive(final Repository repository, final String id) {
    return dao().findComponentsCaseInsensitive(contentRepositoryId(repository), id, null);
  }

  public List<ComponentData> findComponentsCaseInsensitive(
      final Repository repository,
      final String id,
      final String version)
  {
    return dao().findComponentsCaseInsensitive(contentRepositoryId(repository), id, version);
  }

  /**
   * Both lookups share this helper, so they read the repository id the same way.
   */
  private static int contentRepositoryId(final Repository repository) {
    return repository.facet(ContentFacet.class).contentRepositoryId();
  }
}

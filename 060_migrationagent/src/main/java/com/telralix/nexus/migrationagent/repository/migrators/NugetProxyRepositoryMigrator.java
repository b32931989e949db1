/*
 * Binds the shared NuGet migration to proxy repositories. Filtering and extraction come from the
 * support class, which receives the injected OData gallery.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.telralix.nexus.plugins.nuget.odata.ODataNugetGallery;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * {@link com.telralix.nexus.migrationagent.repository.RepositoryMigratorSupport} for Nuget proxy repositories.
 */
@Named("nuget-proxy")
public class NugetProxyRepositoryMigrator
    extends NugetRepositoryMigratorSupport
{
  @Inject
  public NugetProxyRepositoryMigrator(final ODataNugetGallery gallery) {
    super(gallery);
  }
}

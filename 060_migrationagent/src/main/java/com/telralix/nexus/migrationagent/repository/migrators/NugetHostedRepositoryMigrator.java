/*
 * Binds the shared NuGet migration to hosted repositories. Filtering and extraction come from the
 * support class, which receives the injected OData gallery.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.telralix.nexus.plugins.nuget.odata.ODataNugetGallery;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * {@link com.telralix.nexus.migrationagent.repository.RepositoryMigratorSupport} for Nuget hosted repositories.
 */
@Named("nuget-hosted")
public class NugetHostedRepositoryMigrator
    extends NugetRepositoryMigratorSupport
{
  @Inject
  public NugetHostedRepositoryMigrator(final ODataNugetGallery gallery) {
    super(gallery);
  }
}

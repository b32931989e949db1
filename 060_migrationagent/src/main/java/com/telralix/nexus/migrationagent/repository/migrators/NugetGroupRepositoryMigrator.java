package com.telralix.nexus.migrationagent.repository.migrators;

import javax.inject.Named;

/**
 * {@link RepositoryMigratorSupport} for Nuget group repositories.
 */
@Named("nuget-group")
public class NugetGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
}

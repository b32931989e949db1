package com.telralix.nexus.migrationagent.repository.migrators;

import javax.inject.Named;

/**
 * {@link RepositoryMigratorSupport} for npm group repositories.
 */
@Named("npm-group")
public class NpmGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
}

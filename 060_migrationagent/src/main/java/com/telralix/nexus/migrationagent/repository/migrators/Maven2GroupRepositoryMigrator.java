package com.telralix.nexus.migrationagent.repository.migrators;

import javax.inject.Named;

/**
 * {@link RepositoryMigratorSupport} for maven group repositories.
 */
@Named("maven2-group")
public class Maven2GroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
}

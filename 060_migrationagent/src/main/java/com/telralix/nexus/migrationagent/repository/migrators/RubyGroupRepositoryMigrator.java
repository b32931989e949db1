package com.telralix.nexus.migrationagent.repository.migrators;

import javax.inject.Named;

/**
 * {@link RepositoryMigratorSupport} for Ruby Gems Group repository
 */
@Named("rubygems-group")
public class RubyGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
}

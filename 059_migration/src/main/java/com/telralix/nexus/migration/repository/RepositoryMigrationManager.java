package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.assistant.MigrationAssistant;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * Manages repository migrators and repository configuration factories.
 *
 */
public interface RepositoryMigrationManager
    extends Lifecycle
{

  /**
   * Determines if a repository of the given {@code format} and {@code type} is supported
   */
  boolean isSupported(String format, String type, @Nullable List<String> options);

  /**
   * Create a migrator for the given repository.
   */
  RepositoryMigrator createMigrator(MigrationAssistant assistant, String repositoryName, IngestMethod ingestMethod);

  /**
   * Find a migrator for the given repository by name, or null.
   */
  @Nullable
  RepositoryMigrator findMigrator(String repositoryName);

  /**
   * Get a migrator for the given repository.
   */
  RepositoryMigrator getMigrator(String repositoryName);

  /**
   * Drops the migrator registered for the given repository name.
   */
  void removeMigrator(String repositoryName);

  /**
   * Looks up the configuration factory matching the given repository format and type.
   */
  RepositoryConfigurationFactory findConfigurationFactory(String format, String type);
}

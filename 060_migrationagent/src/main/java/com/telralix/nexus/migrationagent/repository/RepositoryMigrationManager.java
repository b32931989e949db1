/*
 * Contract for keeping at most one migrator per repository id, for deciding whether a repository
 * can be upgraded, and for deriving the format, type and group members that select upgrade
 * support. It extends Lifecycle, so implementations have start and stop phases that callers must
 * respect.
 */
package com.telralix.nexus.migrationagent.repository;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Repository migration manager.
 */
public interface RepositoryMigrationManager
    extends Lifecycle
{
  /**
   * Throws NoSuchRepositoryException when the id matches no repository in the registry.
   */
  RepositoryMigrator createMigrator(String repositoryId) throws NoSuchRepositoryException;

  @Nullable
  RepositoryMigrator findMigrator(String repositoryId);

  void removeMigrator(String repositoryId) throws NoSuchRepositoryException;

  boolean isSupported(final Repository repository);

  @Nullable
  String getUnsupportedReason(final Repository repository);

  /**
   * The format and type strings are the keys used to look up migrator factories and configuration
   * extractors.
   */
  String inferFormat(final Repository repository);

  String inferType(final Repository repository);

  List<String> inferMemberRepositoryIds(final Repository repository);

  /**
   * Finds a {@link RepositoryConfigurationExtractor} for the given repository.
   *
   * @return The extractor, or {@code null} if none found.
   */
  @Nullable
  RepositoryConfigurationExtractor findConfigurationExtractor(final Repository repository);
}

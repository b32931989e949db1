package com.telralix.nexus.migrationagent.repository;

import javax.annotation.Nullable;

import org.sonatype.scheduling.ScheduledTask;

/**
 * Helper support for migration tasks.
 */
public interface MigrationTaskService
{
  /**
   * Starts migration for given repository.
   */
  void enableTask(String repositoryId) throws Exception;

  /**
   * Stops migration for given repository.
   */
  void disableTask(String repositoryId);

  /**
   * Removes migration for given repository.
   */
  void removeTask(String repositoryId);

  /**
   * Finds repository migration task.
   */
  @Nullable
  ScheduledTask<?> findTask(String repositoryId);
}

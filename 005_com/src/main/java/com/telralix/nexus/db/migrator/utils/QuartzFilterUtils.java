/*
 * Decides which Quartz jobs stay out of the migration. A job is left out when its repositoryName
 * names a repository that RepositoryUtils has recorded as filtered, or when content is not
 * migrated and its .typeId is one of the content tasks. The names of left-out jobs are collected
 * in a process-wide set, so their triggers can be dropped by job name later. Each check comes in
 * one form for a Quartz JobDataMap and one for a plain string map.
 */
package com.telralix.nexus.db.migrator.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quartz.JobDataMap;

/**
 * Decides which Quartz jobs stay out of the migration and remembers their names for their triggers.
 */
public final class QuartzFilterUtils {

  private static final String REPOSITORY_NAME_ATTRIBUTE = "repositoryName";

  private static final String TYPE_ID_ATTRIBUTE = ".typeId";

  /**
   * Tasks that change or remove repository content: left out when the content is not migrated.
   */
  private static final Set<String> CONTENT_TASK_TYPE_IDS = Set.of(
      "repository.docker.gc",
      "repository.docker.gc.custom",
      "repository.docker.upload-purge",
      "tags.cleanup");

  /**
   * Only grows: nothing here removes a name, and each access is synchronized on the class.
   */
  private static final Set<String> FILTERED_JOB_NAMES = new HashSet<>();

  private QuartzFilterUtils() {
  }

  public static synchronized void addFilteredJobName(String jobName) {
    FILTERED_JOB_NAMES.add(jobName);
  }

  public static synchronized boolean isJobFiltered(String jobName) {
    return FILTERED_JOB_NAMES.contains(jobName);
  }

  public static boolean containsFilteredRepository(JobDataMap jobDataMap) {
    return RepositoryUtils.isRepositoryFiltered(jobDataMap.getString(REPOSITORY_NAME_ATTRIBUTE));
  }

  public static boolean containsFilteredRepository(Map<String, String> jobDataMap) {
    return RepositoryUtils.isRepositoryFiltered(jobDataMap.get(REPOSITORY_NAME_ATTRIBUTE));
  }

  /**
   * Example: contentMigration false and .typeId repository.docker.gc gives true; with
   * contentMigration true, no task is skipped by its type.
   */
  public static boolean shouldTaskBeSkipped(JobDataMap jobDataMap, boolean contentMigration) {
    return !contentMigration && CONTENT_TASK_TYPE_IDS.contains(jobDataMap.getString(TYPE_ID_ATTRIBUTE));
  }

  public static boolean shouldTaskBeSkipped(Map<String, String> jobDataMap, boolean contentMigration) {
    return !contentMigration && CONTENT_TASK_TYPE_IDS.contains(jobDataMap.get(TYPE_ID_ATTRIBUTE));
  }
}

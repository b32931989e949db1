/*
 * Declares the data access calls for scan schedule rows, each row keyed by repository id,
 * namespace, name and version. The calls save a row once, update, delete, count, list rows oldest
 * first and purge them by age. The @Param names are the names the mapped statements bind.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.util.List;
import java.util.Optional;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Component application scan schedules, keyed by repository, namespace, name and version.
 */
public interface ComponentApplicationScanScheduleDAO
    extends DataAccess
{
  /**
   * Saves the schedule unless one of its key is saved.
   */
  void maybeSave(ComponentApplicationScanScheduleData data);

  /**
   * Takes the whole row as one data object, while the delete and find calls take the key parts as
   * separate named parameters.
   */
  void updateByRepositoryIdAndNamespaceAndNameAndVersion(ComponentApplicationScanScheduleData data);

  void deleteByRepositoryIdAndNamespaceAndNameAndVersion(
      @Param("repositoryId") EntityId repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name,
      @Param("version") String version);

  long countBeingProcessed();

  long countToBeProcessed();

  List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime();

  void deleteByScanScheduledTimeOlderThan(@Param("seconds") long seconds);

  Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(
      @Param("repositoryId") EntityId repositoryId,
      @Param("namespace") String namespace,
      @Param("name") String name,
      @Param("version") String version);
}

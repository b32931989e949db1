package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * The scans of components waiting to be run, one per component version of a repository.
 */
public interface ComponentApplicationScanScheduleStore
{
  /**
   * Records a scan of the component version to be run, unless one is recorded for it.
   */
  void maybeSaveComponentApplicationScanSchedule(
      EntityId repositoryId,
      String namespace,
      String name,
      String version,
      Date scanScheduledTime,
      Date scanStartedTime);

  void updateByRepositoryIdAndNamespaceAndNameAndVersion(
      EntityId repositoryId,
      String namespace,
      String name,
      String version,
      Date scanScheduledTime,
      Date scanStartedTime);

  void deleteByRepositoryIdAndNamespaceAndNameAndVersion(
      EntityId repositoryId,
      String namespace,
      String name,
      String version);

  /**
   * The number of scans started and not yet done.
   */
  long countBeingProcessed();

  /**
   * The number of scans waiting to start.
   */
  long countToBeProcessed();

  /**
   * The scans waiting to start, the longest scheduled first.
   */
  List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime();

  /**
   * Deletes the scans scheduled more than the given seconds ago.
   */
  void deleteByScanScheduledTimeOlderThan(long seconds);

  Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(
      EntityId repositoryId,
      String namespace,
      String name,
      String version);
}

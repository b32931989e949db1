/*
 * Persists per-component application scan schedules by passing each call, inside a transaction, to
 * a DAO obtained through ConfigStoreSupport. A component is identified by repository id,
 * namespace, name and version. Methods that take this identity reject any null part before the DAO
 * is reached. The count, list and age-based delete methods take no identity and go straight to the
 * DAO.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The edition condition limits this bean to the community and pro editions, and the "mybatis"
 * qualifier distinguishes it from other implementations of the same store interface.
 */
@ConditionalOnEdition(community = true, pro = true)
@Component
@Scope("singleton")
@Qualifier("mybatis")
public class ComponentApplicationScanScheduleStoreImpl
    extends ConfigStoreSupport<ComponentApplicationScanScheduleDAO>
    implements ComponentApplicationScanScheduleStore
{
  @Autowired
  public ComponentApplicationScanScheduleStoreImpl(final DataSessionSupplier sessionSupplier) {
    // ConfigStoreSupport keeps this supplier and uses it to give out the DAO that every dao() call
    // below relies on.
    super(sessionSupplier);
  }

  @Override
  @Transactional
  public void maybeSaveComponentApplicationScanSchedule(
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String version,
      final Date scanScheduledTime,
      final Date scanStartedTime)
  {
    // Validation runs before the data object is built, so a null identity part throws
    // NullPointerException and the DAO is never called.
    checkNotNullIdentification(repositoryId, namespace, name, version);
    final ComponentApplicationScanScheduleData componentApplicationScanScheduleData =
        new ComponentApplicationScanScheduleData(repositoryId, namespace, name, version, scanScheduledTime,
            scanStartedTime);
    // Both times pass through unchecked, so either may be null when it reaches the DAO.
    dao().maybeSave(componentApplicationScanScheduleData);
  }

  @Override
  @Transactional
  public void updateByRepositoryIdAndNamespaceAndNameAndVersion(
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String version,
      final Date scanScheduledTime,
      final Date scanStartedTime) {
    checkNotNullIdentification(repositoryId, namespace, name, version);
    final ComponentApplicationScanScheduleData componentApplicationScanScheduleData =
        new ComponentApplicationScanScheduleData(repositoryId, namespace, name, version, scanScheduledTime,
            scanStartedTime);
    // The DAO gets one object that carries both the four identifying fields and the new time
    // values.
    dao().updateByRepositoryIdAndNamespaceAndNameAndVersion(componentApplicationScanScheduleData);
  }

  @Override
  @Transactional
  public void deleteByRepositoryIdAndNamespaceAndNameAndVersion(
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String version)
  {
    checkNotNullIdentification(repositoryId, namespace, name, version);
    dao().deleteByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, namespace, name, version);
  }

  @Override
  @Transactional
  public long countBeingProcessed() {
    // Pure delegation with no arguments, so the count is whatever the DAO's query returns.
    return dao().countBeingProcessed();
  }

  @Override
  @Transactional
  public long countToBeProcessed() {
    return dao().countToBeProcessed();
  }

  @Override
  @Transactional
  public List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime() {
    // Ordering and the processing criteria live entirely in the DAO; nothing here sorts or filters
    // the list.
    return dao().findToBeProcessedByOldestScanScheduledTime();
  }

  @Override
  @Transactional
  public void deleteByScanScheduledTimeOlderThan(final long seconds) {
    // The seconds value reaches the DAO without a range check, so zero or negative values pass
    // through unchanged.
    dao().deleteByScanScheduledTimeOlderThan(seconds);
  }

  @Override
  @Transactional
  public Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String version)
  {
    checkNotNullIdentification(repositoryId, namespace, name, version);
    // The Optional comes back from the DAO as is, with no wrapping or defaulting here.
    return dao().findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, namespace, name, version);
  }

  /**
   * Validates ID has all elements.
   */
  private void checkNotNullIdentification(
      EntityId repositoryId,
      String namespace,
      String name,
      String version)
  {
    // Checks run in parameter order, so if repositoryId and name are both null the exception comes
    // from repositoryId.
    checkNotNull(repositoryId);
    checkNotNull(namespace);
    checkNotNull(name);
    checkNotNull(version);
  }
}

/*
 * Holds one scan schedule row as the store reads or writes it: the key of repository id,
 * namespace, name and version, plus the scheduled and started times. All fields are final and set
 * only by the constructor, with no checks, so null values pass through to the getters.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.util.Date;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * {@link ComponentApplicationScanSchedule} data.
 */
public class ComponentApplicationScanScheduleData
    implements ComponentApplicationScanSchedule
{
  private final EntityId repositoryId;

  private final String namespace;

  private final String name;

  private final String version;

  /**
   * The scheduler adds the scan's evaluation delay to this time to find when the row is due.
   */
  private final Date scanScheduledTime;

  private final Date scanStartedTime;

  public ComponentApplicationScanScheduleData(
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String version,
      final Date scanScheduledTime,
      final Date scanStartedTime)
  {
    this.repositoryId = repositoryId;
    this.namespace = namespace;
    this.name = name;
    this.version = version;
    this.scanScheduledTime = scanScheduledTime;
    this.scanStartedTime = scanStartedTime;
  }

  @Override
  public EntityId getRepositoryId() {
    return repositoryId;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public Date getScanScheduledTime() {
    return scanScheduledTime;
  }

  @Override
  public Date getScanStartedTime() {
    return scanStartedTime;
  }
}

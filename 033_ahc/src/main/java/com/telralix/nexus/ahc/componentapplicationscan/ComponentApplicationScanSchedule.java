package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.Date;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * A scan of a component version of a repository: when it was scheduled, and when it started (null while it waits).
 */
public interface ComponentApplicationScanSchedule
{
  EntityId getRepositoryId();

  String getNamespace();

  String getName();

  String getVersion();

  Date getScanScheduledTime();

  Date getScanStartedTime();
}

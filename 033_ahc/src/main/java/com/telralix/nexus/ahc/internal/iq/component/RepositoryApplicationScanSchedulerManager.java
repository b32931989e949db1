package com.telralix.nexus.ahc.internal.iq.component;

/**
 * Runs the scans of components waiting to be run.
 */
public interface RepositoryApplicationScanSchedulerManager
{
  /**
   * Starts a run of the waiting scans unless one is running.
   */
  void maybeSchedule();
}

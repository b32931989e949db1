package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Manages the health check tasks of the repositories.
 */
public interface HealthCheckTaskManager
{
  /**
   * Updates the schedule of the existing health check tasks.
   */
  void refreshTaskSchedules();
}

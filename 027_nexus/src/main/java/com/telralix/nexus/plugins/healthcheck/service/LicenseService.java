package com.telralix.nexus.plugins.healthcheck.service;

/**
 * What the licence the server runs under allows the repository health check to show.
 */
public interface LicenseService
{
  /**
   * Whether the detailed health check report (per component) may be shown.
   */
  boolean isDetailedReportSupported();

  /**
   * Whether search results may carry the health check's alert data.
   */
  boolean isSearchAlertDataSupported();

  /**
   * The fingerprint of the installed licence, sent to the health data service; null without one.
   */
  String getLicenseId();
}

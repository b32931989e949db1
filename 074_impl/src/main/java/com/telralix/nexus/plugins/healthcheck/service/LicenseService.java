package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Answers the health check questions that depend on the installed license.
 */
public interface LicenseService
{
  /**
   * The Insight service URL the license entitles to.
   */
  String getDefaultInsightUrl();

  /**
   * The fingerprint of the installed license, or null when none can be read.
   */
  String getLicenseId();

  boolean isDetailedReportSupported();

  boolean isSearchAlertDataSupported();
}

package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Talks to the Insight service over HTTP.
 */
public interface InsightService
{
  /**
   * Drops the HTTP client, so the next call builds one with the current license and settings.
   */
  void resetHttpClient();
}

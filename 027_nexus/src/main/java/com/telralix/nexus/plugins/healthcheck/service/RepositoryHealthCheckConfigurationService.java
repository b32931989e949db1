package com.telralix.nexus.plugins.healthcheck.service;

/**
 * A Service responsible for managing the {@link RepositoryHealthCheckConfiguration}
 *
 */
public interface RepositoryHealthCheckConfigurationService
{

  /**
   * Interface constants are implicitly public, static and final, so implementations and callers
   * share them.
   */
  static final int DEFAULT_SCAN_RATE = 100;
  static final int DEFAULT_HTTP_TIMEOUT = -1;

  /**
   * Attempts to load the RepositoryHealthCheckConfiguration.
   *
   * @return the persisted {@code RepositoryHealthCheckConfiguration}, or
   * {@code null} if the configuration hasn't been persisted yet.
   */
  RepositoryHealthCheckConfiguration load();

  /**
   * Persists the given configuration.
   */
  void save(RepositoryHealthCheckConfiguration config);


  /**
   * Queries the RepositoryHealthCheckConfiguration for whether the given repository should be enabled or disabled
   * for REPLO.
   */
  boolean isEnabled(String repositoryName);

  /**
   * Queries the RepositoryHealthCheckConfiguration for whether the given repository has been configured.
   */
  boolean isConfigured(String repositoryName);

  /**
   * Persists the enabled {@code boolean} state of {@code repositoryName} to the
   * RepositoryHealthCheckConfiguration.
   */
  void setEnabled(String repositoryName, boolean enabled);

  void resetDefaults();

  String getInsightUrl();

  void setInsightUrl(String url);

  /**
   * HdsServiceImpl reads this on every outgoing request, so a change takes effect without
   * resetting the HTTP client.
   */
  boolean getUseTrustStore();

  void setUseTrustStore(Boolean useTrustStore);

  int getScanRate();

  void setScanRate(int scanRate);

  int getHttpTimeout();

  void setHttpTimeout(int httpTimeout);

}

/*
 * Configuration transfer object for repository health check settings that mirrors
 * RepositoryHealthCheckConfiguration field for field. from turns the model's Optional accessors
 * into nullable fields, and toConfiguration copies all five fields into a new
 * RepositoryHealthCheckConfigurationData, passing absent values on as null. equals and hashCode
 * cover the same five fields.
 */
package com.telralix.nexus.clm.configuration.model;

import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.impl.RepositoryHealthCheckConfigurationData;

import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

@SuppressWarnings("unused")
public class RepositoryHealthCheckConfigurationXO
    implements ConfigurationXO
{
  public static final String TYPE_ID = "repository_health_check";

  /**
   * Each field is a boxed type, so an unset value is null rather than 0 or false.
   */
  private Integer httpTimeout;
  private String insightUrl;
  private Map<String, Boolean> repositoryEnabled;
  private Integer scanRate;
  private Boolean useTrustStore;

  public Integer getHttpTimeout() {
    return httpTimeout;
  }

  public void setHttpTimeout(final Integer httpTimeout) {
    this.httpTimeout = httpTimeout;
  }

  public String getInsightUrl() {
    return insightUrl;
  }

  public void setInsightUrl(final String insightUrl) {
    this.insightUrl = insightUrl;
  }

  public Map<String, Boolean> getRepositoryEnabled() {
    return repositoryEnabled;
  }

  public void setRepositoryEnabled(final Map<String, Boolean> repositoryEnabled) {
    this.repositoryEnabled = repositoryEnabled;
  }

  public Integer getScanRate() {
    return scanRate;
  }

  public void setScanRate(final Integer scanRate) {
    this.scanRate = scanRate;
  }

  public Boolean getUseTrustStore() {
    return useTrustStore;
  }

  public void setUseTrustStore(final Boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final RepositoryHealthCheckConfigurationXO that = (RepositoryHealthCheckConfigurationXO) o;

    // All five fields must match through Objects.equals, which treats two nulls as equal, so two
    // fresh instances compare equal. hashCode hashes the same five values, which keeps the equals
    // and hashCode contract.
    if (Objects.equals(getHttpTimeout(), that.getHttpTimeout()) &&
        Objects.equals(getInsightUrl(), that.getInsightUrl()) &&
        Objects.equals(getRepositoryEnabled(), that.getRepositoryEnabled()) &&
        Objects.equals(getScanRate(), that.getScanRate()) &&
        Objects.equals(getUseTrustStore(), that.getUseTrustStore())) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects
        .hash(getHttpTimeout(), getInsightUrl(), getRepositoryEnabled(), getScanRate(), getUseTrustStore());
  }

  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Builds a fresh data object on each call and passes each getter result, null included, to the
   * matching setter.
   */
  public RepositoryHealthCheckConfiguration toConfiguration() {
    RepositoryHealthCheckConfigurationData configuration = new RepositoryHealthCheckConfigurationData();
    configuration.setRepositoryEnabled(getRepositoryEnabled());
    configuration.setInsightUrl(getInsightUrl());
    configuration.setUseTrustStore(getUseTrustStore());
    configuration.setScanRate(getScanRate());
    configuration.setHttpTimeout(getHttpTimeout());
    return configuration;
  }

  public static RepositoryHealthCheckConfigurationXO from(final RepositoryHealthCheckConfiguration configuration) {
    // A null configuration yields a null XO rather than an exception.
    if (configuration == null) {
      return null;
    }
    final RepositoryHealthCheckConfigurationXO xo = new RepositoryHealthCheckConfigurationXO();

    // orElse(null) unwraps each Optional, so an empty scanRate() leaves scanRate null;
    // getRepositoryEnabled is not an Optional and is passed on as returned.
    xo.setHttpTimeout(configuration.httpTimeout().orElse(null));
    xo.setInsightUrl(configuration.insightUrl().orElse(null));
    xo.setRepositoryEnabled(configuration.getRepositoryEnabled());
    xo.setScanRate(configuration.scanRate().orElse(null));
    xo.setUseTrustStore(configuration.useTrustStore().orElse(null));

    return xo;
  }
}

/*
 * Holds health check settings as nullable fields that the interface getters expose as Optional,
 * plus a map of per-repository enabled flags that callers change through enableRepository and
 * removeRepository. The JsonProperty-annotated getters name the serialized properties, and each
 * setter accepts null to clear its setting.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Mutable persistent data.
 */
public class RepositoryHealthCheckConfigurationData
    implements RepositoryHealthCheckConfiguration
{
  @Nullable
  private String insightUrl;

  @Nullable
  private Boolean useTrustStore;

  @Nullable
  private Integer scanRate;

  @Nullable
  private Integer httpTimeout;

  /**
   * Starts as an empty map rather than null, so get, put and remove work on a fresh instance.
   * getRepositoryEnabled hands out this same map, so changes made through it change this object
   * too.
   */
  private Map<String, Boolean> repositoryEnabled = new HashMap<>();

  @Override
  @JsonProperty("insightUrl")
  public Optional<String> insightUrl() {
    return Optional.ofNullable(insightUrl);
  }

  @Override
  @JsonProperty("useTrustStore")
  public Optional<Boolean> useTrustStore() {
    return Optional.ofNullable(useTrustStore);
  }

  @Override
  @JsonProperty("scanRate")
  public Optional<Integer> scanRate() {
    return Optional.ofNullable(scanRate);
  }

  @Override
  @JsonProperty("httpTimeout")
  public Optional<Integer> httpTimeout() {
    return Optional.ofNullable(httpTimeout);
  }

  @Override
  @JsonProperty("repositoryEnabled")
  public Map<String, Boolean> getRepositoryEnabled() {
    return repositoryEnabled;
  }

  /**
   * Empty when the repository has no entry, which is different from an entry holding false.
   */
  public Optional<Boolean> repositoryEnabled(String repositoryName) {
    return Optional.ofNullable(repositoryEnabled.get(repositoryName));
  }

  public void enableRepository(String repositoryName, boolean enabled) {
    // Overwrites any earlier flag for the same name, so a repeated name still has one entry.
    repositoryEnabled.put(repositoryName, enabled);
  }

  public void removeRepository(String repositoryName) {
    // After removal, repositoryEnabled for that name returns empty again.
    repositoryEnabled.remove(repositoryName);
  }

  public void setInsightUrl(@Nullable String insightUrl) {
    this.insightUrl = insightUrl;
  }

  public void setUseTrustStore(@Nullable Boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  public void setScanRate(@Nullable Integer scanRate) {
    this.scanRate = scanRate;
  }

  public void setHttpTimeout(@Nullable Integer httpTimeout) {
    this.httpTimeout = httpTimeout;
  }

  public void setRepositoryEnabled(Map<String, Boolean> repositoryEnabled) {
    this.repositoryEnabled = repositoryEnabled;
  }
}

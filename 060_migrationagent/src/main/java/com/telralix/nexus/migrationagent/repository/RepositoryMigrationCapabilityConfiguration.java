/*
 * Holds the single "repository_id" capability property; the constructor reads it and asMap writes
 * it back under the same key. asMap uses ImmutableMap.of, which rejects null values, so it throws
 * when the property was absent.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Repository migration capability configuration.
 */
public class RepositoryMigrationCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  /**
   * ID of repository to upgrade.
   */
  private String repositoryId;

  public RepositoryMigrationCapabilityConfiguration(final Map<String, String> properties) {
    // Null when the properties map has no "repository_id" entry.
    repositoryId = properties.get("repository_id");
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  @Override
  public Map<String, String> asMap() {
    return ImmutableMap.of("repository_id", repositoryId);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
    sb.append("{");
    sb.append("repositoryId='").append(repositoryId).append('\'');
    sb.append('}');
    return sb.toString();
  }
}

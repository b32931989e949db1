package com.telralix.nexus.migration.client.xo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The migration state of a repository on the agent: how far the agent's scan of its content is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryMigrationStatusXO
{
  private String repositoryId;

  private String scanStatus;

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public String getScanStatus() {
    return scanStatus;
  }

  public void setScanStatus(final String scanStatus) {
    this.scanStatus = scanStatus;
  }
}

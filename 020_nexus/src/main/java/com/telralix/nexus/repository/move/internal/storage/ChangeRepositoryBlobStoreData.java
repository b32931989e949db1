/*
 * Holds one repository's blob store move as a plain mutable bean: the repository name, the source
 * and target blob store names and the start time, set and read through the configuration interface
 * it implements. The store writes and reads it through the DAO, which looks records up by the
 * repository name.
 */
package com.telralix.nexus.repository.move.internal.storage;

import java.time.OffsetDateTime;

import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

/**
 * {@link ChangeRepositoryBlobStoreConfiguration} data: the move of the repository (by name) between blob stores.
 */
public class ChangeRepositoryBlobStoreData
    implements ChangeRepositoryBlobStoreConfiguration
{
  /**
   * The repository name, which the DAO's read and delete take as the key of the record.
   */
  private String name;

  private String sourceBlobStoreName;

  private String targetBlobStoreName;

  private OffsetDateTime started;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getSourceBlobStoreName() {
    return sourceBlobStoreName;
  }

  @Override
  public void setSourceBlobStoreName(final String sourceBlobStoreName) {
    this.sourceBlobStoreName = sourceBlobStoreName;
  }

  @Override
  public String getTargetBlobStoreName() {
    return targetBlobStoreName;
  }

  @Override
  public void setTargetBlobStoreName(final String targetBlobStoreName) {
    this.targetBlobStoreName = targetBlobStoreName;
  }

  @Override
  public OffsetDateTime getStarted() {
    return started;
  }

  @Override
  public void setStarted(final OffsetDateTime started) {
    this.started = started;
  }
}

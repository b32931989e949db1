/*
 * Mutable transfer object holding a change record's four fields: a name, a source blob store, a
 * target blob store and a start time. The static from copies a stored configuration into it, and
 * toConfiguration copies the fields back into a new ChangeRepositoryBlobStoreData. Equality and
 * hashing cover all four fields.
 */
package com.telralix.nexus.repository.move.configuration.model;

import com.telralix.nexus.repository.move.internal.storage.ChangeRepositoryBlobStoreData;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;

public class ChangeRepositoryBlobStoreConfigurationXO {
  private String name;

  private String sourceBlobStoreName;

  private OffsetDateTime started;

  private String targetBlobStoreName;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSourceBlobStoreName() {
    return sourceBlobStoreName;
  }

  public void setSourceBlobStoreName(String sourceBlobStoreName) {
    this.sourceBlobStoreName = sourceBlobStoreName;
  }

  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(OffsetDateTime started) {
    this.started = started;
  }

  public String getTargetBlobStoreName() {
    return targetBlobStoreName;
  }

  public void setTargetBlobStoreName(String targetBlobStoreName) {
    this.targetBlobStoreName = targetBlobStoreName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ChangeRepositoryBlobStoreConfigurationXO that = (ChangeRepositoryBlobStoreConfigurationXO) o;
    if (!Objects.equals(getName(), that.getName())) {
      return false;
    }
    if (!Objects.equals(getSourceBlobStoreName(), that.getSourceBlobStoreName())) {
      return false;
    }
    // OffsetDateTime equality also compares the offset, so the same instant written as 10:00Z and
    // 12:00+02:00 makes two records unequal.
    if (!Objects.equals(getStarted(), that.getStarted())) {
      return false;
    }
    return Objects.equals(getTargetBlobStoreName(), that.getTargetBlobStoreName());
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping equal objects at equal hash codes.
    return Objects.hash(getName(), getSourceBlobStoreName(), getStarted(), getTargetBlobStoreName());
  }

  public ChangeRepositoryBlobStoreConfiguration toConfiguration() {
    // Always builds the concrete ChangeRepositoryBlobStoreData type, so every record converted
    // back has that class whatever type it was exported from.
    final ChangeRepositoryBlobStoreConfiguration configuration = new ChangeRepositoryBlobStoreData();
    configuration.setName(this.getName());
    configuration.setStarted(this.getStarted());
    configuration.setSourceBlobStoreName(this.getSourceBlobStoreName());
    configuration.setTargetBlobStoreName(this.getTargetBlobStoreName());
    return configuration;
  }

  public static ChangeRepositoryBlobStoreConfigurationXO from(final @Nullable ChangeRepositoryBlobStoreConfiguration configuration) {
    // Null maps to null, matching the Nullable parameter; the list wrapper then adds that null
    // element as is.
    if (configuration == null) {
      return null;
    }

    final ChangeRepositoryBlobStoreConfigurationXO xo = new ChangeRepositoryBlobStoreConfigurationXO();
    xo.setName(configuration.getName());
    xo.setSourceBlobStoreName(configuration.getSourceBlobStoreName());
    xo.setStarted(configuration.getStarted());
    xo.setTargetBlobStoreName(configuration.getTargetBlobStoreName());
    return xo;
  }
}

package com.telralix.nexus.db.migrator.exception;

import org.springframework.batch.core.JobParametersInvalidException;

/**
 * Thrown when the migrator's job parameters do not allow the migration to start.
 */
public class MigratorJobParametersInvalidException extends JobParametersInvalidException {

  public MigratorJobParametersInvalidException(String msg) {
    super(msg);
  }
}

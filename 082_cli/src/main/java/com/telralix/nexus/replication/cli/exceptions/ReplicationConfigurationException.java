package com.telralix.nexus.replication.cli.exceptions;

/**
 * Thrown when the replicator configuration file can't be read or parsed.
 */
public class ReplicationConfigurationException extends RuntimeException {

  public ReplicationConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}

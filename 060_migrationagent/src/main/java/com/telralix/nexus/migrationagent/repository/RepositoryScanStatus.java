/*
 * Lifecycle states of a repository scan, as stored per repository.
 */
package com.telralix.nexus.migrationagent.repository;

/**
 * Repository scan status.
 */
public enum RepositoryScanStatus
{
  UNKNOWN,
  RUNNING,
  CANCELLED,
  FAILED,
  FINISHED
}

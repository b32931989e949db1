package com.telralix.nexus.migration.repository;

/**
 * How far the agent's scan of a repository's content is, as the agent reports it.
 */
public enum RepositoryScanStatus
{
  UNKNOWN,
  RUNNING,
  CANCELLED,
  FAILED,
  FINISHED
}

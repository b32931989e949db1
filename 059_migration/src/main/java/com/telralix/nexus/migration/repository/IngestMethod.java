package com.telralix.nexus.migration.repository;

/**
 * How a repository's content is brought over from the old server.
 */
public enum IngestMethod
{
  /**
   * Fetched over HTTP from the migration agent.
   */
  DOWNLOAD,
  /**
   * Copied from the old server's storage on a shared file system.
   */
  FS_COPY,
  /**
   * Hard-linked from the old server's storage on the same file system.
   */
  FS_LINK
}

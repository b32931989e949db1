package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.repository.Repository;

/**
 * Walks the contents of a repository for an audit.
 */
public interface RepositoryAuditFileWalkerProcessor
{
  /**
   * System property read by implementations for the walk batch size.
   */
  String BATCH_SIZE_PROPERTY = "nexus.firewall.audit.batchSize";

  /**
   * evalTimestamp is the audit timestamp taken from the task configuration.
   */
  void walk(Repository repository, String evalTimestamp) throws Exception;
}

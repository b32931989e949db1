/*
 * Replication entry points: replicate is the call callers make, while doReplicate performs the
 * copy for one source and target path pair.
 */
package com.telralix.nexus.replication.cli;

import java.io.IOException;

public interface ReplicationApp {

  void replicate(String fileListingPath, String sourcePath, String targetPath, String fileListingPrefix,
      String targetRepositoryName) throws IOException;

  void doReplicate(String fileListingPath, String sourcePath, String targetPath, String fileListingPrefix,
      String targetRepositoryName) throws IOException;

}

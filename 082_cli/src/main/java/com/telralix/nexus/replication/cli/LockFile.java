/*
 * Checks, creates and removes a marker signalling that a replicator is running.
 */
package com.telralix.nexus.replication.cli;

public interface LockFile {

  boolean isReplicatorRunning();

  void createRunningReplicatorFileLock();

  void deleteRunningReplicatorFileLock();

}

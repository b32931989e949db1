/*
 * Marks a running replicator with a file named replicator-running.lock directly in the source blob
 * store directory. isReplicatorRunning checks only that the file exists and logs its content as an
 * error. Create writes the time and the JVM's runtime name into it, and delete removes it. I/O
 * errors in all three are logged, not thrown, so the caller carries on either way.
 */
package com.telralix.nexus.replication.cli.rsync;

import com.telralix.nexus.replication.cli.LockFile;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of state helper that manage locks on the local file system: a lock file in the source blob
 * store marks a running replicator.
 */
public class LocalLockFile implements LockFile
{
  private static final String REPLICATOR_RUNNING_LOCK = "replicator-running.lock";

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  private final Path lockPath;

  public LocalLockFile(final String sourcePath) {
    this.lockPath = Paths.get(sourcePath, REPLICATOR_RUNNING_LOCK);
  }

  @Override
  public boolean isReplicatorRunning() {
    if (!Files.exists(lockPath)) {
      return false;
    }
    try {
      log.error("Another replicator is running: {}", new String(Files.readAllBytes(lockPath), StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error("Can't process file lock: " + lockPath, e);
    }
    // The lock counts as held even when reading its content failed, since only existence matters.
    return true;
  }

  @Override
  public void createRunningReplicatorFileLock() {
    log.debug("Creating replicator file lock {}", lockPath);
    // The content is only for people reading the file; isReplicatorRunning never parses it.
    String lock = "Lock acquired at " + new Date() + " by jvm " + ManagementFactory.getRuntimeMXBean().getName()
        + System.lineSeparator();
    try {
      // Files.write with no options creates or truncates the file, so an existing lock is
      // overwritten rather than refused. Callers must ask isReplicatorRunning first.
      Files.write(lockPath, lock.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error("Can't create file lock", e);
    }
  }

  @Override
  public void deleteRunningReplicatorFileLock() {
    log.debug("Deleting replicator file lock {}", lockPath);
    try {
      // With deleteIfExists, deleting when no lock is present does nothing.
      Files.deleteIfExists(lockPath);
    } catch (IOException e) {
      log.error("Can't delete file lock", e);
    }
  }
}

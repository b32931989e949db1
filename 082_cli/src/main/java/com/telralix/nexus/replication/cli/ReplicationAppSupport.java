/*
 * Shared base for replication apps that holds a directory for sync logs, runs command lines
 * through a ProcessExecutor and wraps doReplicate in a per-source running lock. Subclasses supply
 * the lock checks and the actual copy.
 */
package com.telralix.nexus.replication.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReplicationAppSupport implements ReplicationApp {

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  public static final Path SYNCLOGS_RELATIVE_PATH = Paths.get("replication", "sync_logs");
  public static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
  protected final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS");
  protected static final String RAW = "raw";

  /**
   * Each instance gets its own randomly named directory under the system temp dir, so two
   * instances never share this default unless setLogFileDir replaces it.
   */
  protected File logFileDir = new File(TEMP_DIR, "nxrmrsynclogs-" + UUID.randomUUID());

  private final ProcessExecutor processExecutor;

  protected ReplicationAppSupport(final ProcessExecutor processExecutor) {
    this.processExecutor = Objects.requireNonNull(processExecutor);
  }

  protected void setLogFileDir(final File logFileDir) {
    this.logFileDir = logFileDir;
  }

  protected int executeSync(String command) throws IOException {
    return executeSync(command, null);
  }

  protected int executeSync(String command, File logFile) throws IOException {
    log.debug("Running rsync command {}", command);
    // The command is split on single spaces with no quoting, so each argument must be free of
    // spaces; the returned value is the process exit code.
    return processExecutor.execute(new ProcessBuilder().command(command.split(" ")), logFile);
  }

  public abstract boolean isReplicatorRunning(final String sourcePath);

  public abstract void createRunningReplicatorFileLock(final String sourcePath);

  public abstract void deleteRunningReplicatorFileLock(final String sourcePath);

  @Override
  public void replicate(final String fileListingPath, final String sourcePath, final String targetPath, final String fileListingPrefix,
                        final String targetRepositoryName) throws IOException {
    // When the source is already locked, the call returns without work or error; otherwise the
    // lock is released in finally, even when doReplicate throws.
    if (!isReplicatorRunning(sourcePath)) {
      createRunningReplicatorFileLock(sourcePath);
      try {
        doReplicate(fileListingPath, sourcePath, targetPath, fileListingPrefix, targetRepositoryName);
      } finally {
        deleteRunningReplicatorFileLock(sourcePath);
      }
    }
  }
}

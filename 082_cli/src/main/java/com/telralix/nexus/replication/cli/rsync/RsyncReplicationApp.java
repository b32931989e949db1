/*
 * Replicates one repository's blobs from a source file blob store to a target file blob store with
 * rsync, then hands the target a standardized sync log. doReplicate reads the file listing through
 * RepositoryFileListingReader and runs rsync over the listed paths from source content to target
 * content. It then writes the converted rsync output plus the deleted-blob lines to a timestamped
 * log under the target's sync log directory. That log gets copies of the replicator's own logs
 * beside it in raw, and only then is the listing deleted. Each lock method builds a LocalLockFile
 * on the source path, so the lock exists only on disk.
 */
package com.telralix.nexus.replication.cli.rsync;

import com.telralix.nexus.replication.cli.ProcessExecutor;
import com.telralix.nexus.replication.cli.ReplicationAppSupport;
import com.telralix.nexus.replication.cli.ReplicationLogConverter;
import com.telralix.nexus.replication.cli.RepositoryFileListingReader;
import com.telralix.nexus.replication.cli.configuration.SystemParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicates between file blob stores by running rsync over the blobs named in the file listing.
 */
public class RsyncReplicationApp extends ReplicationAppSupport {

  private static final String CONTENT = "content";

  /**
   * The constructor accepts only the rsync converter, whose input is the itemized output this
   * class asks rsync for.
   */
  private final ReplicationLogConverter replicationLogConverter;

  private final RepositoryFileListingReader repositoryFileListingReader;

  private final String executableName;

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  public RsyncReplicationApp(final ProcessExecutor processExecutor,
                             final RsyncReplicationLogConverter replicationLogConverter,
                             final String executableName,
                             final RepositoryFileListingReader repositoryFileListingReader) {
    super(processExecutor);
    this.replicationLogConverter = Objects.requireNonNull(replicationLogConverter);
    this.executableName = Objects.requireNonNull(executableName);
    this.repositoryFileListingReader = Objects.requireNonNull(repositoryFileListingReader);
  }

  @Override
  public void doReplicate(final String fileListingPath,
                          final String sourcePath,
                          final String targetPath,
                          final String fileListingPrefix,
                          final String targetRepositoryName) throws IOException {

    // Blobs sit under content/ in both stores, and the listing's paths are relative to it; the
    // test lists vol-01/chap-01/... entries.
    Path sourceContent = Paths.get(sourcePath, CONTENT);
    Path targetContent = Paths.get(targetPath, CONTENT);
    // executeSync gets this file, and syncSuccess converts it afterwards if it exists.
    File logFile = new File(logFileDir, "rsync.log");

    // A missing listing fails before any directory is created or anything is copied.
    if (!new File(fileListingPath).exists()) {
      throw new IOException("File listing does not exist: " + fileListingPath);
    }
    // Checks exists first because File.mkdirs returns false when the directory is already there.
    if (!logFileDir.exists() && !logFileDir.mkdirs()) {
      throw new IOException("Failed to find/create log directory " + logFileDir.getAbsolutePath());
    }

    try (InputStream fileListing = new FileInputStream(fileListingPath)) {
      RepositoryFileListing repositoryFileListing =
          repositoryFileListingReader.getRepositoryFileListing(logFileDir, fileListing, fileListingPrefix);

      // A null path means nothing to copy. rsync is skipped, but syncSuccess still runs, so the
      // target still gets a sync log holding only deletions, or nothing.
      if (repositoryFileListing.getPath() != null) {
        log.debug("Executing rsync to replicate content {}", repositoryFileListing.getPath());
        // Creates the destination rsync is pointed at.
        Files.createDirectories(targetContent);
        // paths in --files-from are relative to the source content directory; -i logs each transferred file
        int result = executeSync(String.format("%s -a -i --files-from=%s %s/ %s/", executableName,
            repositoryFileListing.getPath(), sourceContent, targetContent), logFile);
        // A nonzero exit stops here, before any sync log is written and before the listing is
        // deleted, so the listing stays for another run.
        if (result != 0) {
          throw new IOException("rsync process failed with result " + result);
        }
      }
      syncSuccess(repositoryFileListing, logFile, targetPath, targetRepositoryName);
    }

    log.debug("Deleting the filelisting as processing has completed");
    // deleteIfExists returns false when the file is already gone, and that too counts as failure.
    if (!Files.deleteIfExists(Paths.get(fileListingPath))) {
      throw new IOException("Failed to delete " + fileListingPath);
    }
  }

  private void syncSuccess(final RepositoryFileListing repositoryFileListing,
                           final File logFile,
                           final String targetPath,
                           final String targetRepositoryName) throws IOException {
    // Named with SDF's formatting of the current time, so the name differs from run to run.
    File standardLogFile = new File(logFileDir, SDF.format(new Date()) + ".log");
    log.debug("Writing out standardized log file for target NXRM to ingest {}", standardLogFile.getAbsolutePath());

    List<String> lines = new ArrayList<>();
    // Without rsync.log, only the deleted-blob lines are written.
    if (logFile.exists()) {
      lines.addAll(replicationLogConverter.convert(Files.readAllLines(logFile.toPath())));
    }
    // Deleted blob ids are appended after the converted sync entries
    lines.addAll(repositoryFileListing.getDeletedBlobIds());
    // With the test's listing this writes exactly "u aaaa" then "d bbbb".
    Files.write(standardLogFile.toPath(), lines, StandardCharsets.UTF_8);

    // The target path, then SYNCLOGS_RELATIVE_PATH, then the repository name; the test finds it at
    // replication/sync_logs/<repository>.
    Path targetSyncLogPath = Paths.get(targetPath).resolve(SYNCLOGS_RELATIVE_PATH).resolve(targetRepositoryName);
    Files.createDirectories(targetSyncLogPath);
    log.debug("Copying the standard log file {} to the sync log directory {}",
        standardLogFile.getAbsolutePath(), targetSyncLogPath.toFile().getAbsolutePath());
    // Files.copy without REPLACE_EXISTING fails if a log of the same name is already there.
    Files.copy(standardLogFile.toPath(), targetSyncLogPath.resolve(standardLogFile.getName()));

    log.debug("Copying the replicator.log files to the raw sync log directory {}", targetSyncLogPath.resolve(RAW));
    // Copies the whole replicator log directory, not only this run's output, into raw under the
    // repository's sync log directory.
    FileUtils.copyDirectory(new File(SystemParameters.getInstance().getLogDirPath()),
        targetSyncLogPath.resolve(RAW).toFile());
  }

  @Override
  public boolean isReplicatorRunning(final String sourcePath) {
    // A new LocalLockFile per call is enough, because the lock's whole state is the file on disk.
    return new LocalLockFile(sourcePath).isReplicatorRunning();
  }

  @Override
  public void createRunningReplicatorFileLock(final String sourcePath) {
    new LocalLockFile(sourcePath).createRunningReplicatorFileLock();
  }

  @Override
  public void deleteRunningReplicatorFileLock(final String sourcePath) {
    new LocalLockFile(sourcePath).deleteRunningReplicatorFileLock();
  }
}

/*
 * Replicates blob content named in a file listing by running the aws CLI's s3 sync in batches,
 * then publishes a standard sync log for the target to ingest. doReplicate checks the listing and
 * the log directory and reads the listing, from a local file or an S3 object, through the listing
 * reader. It feeds the listing's lines in batches of syncBatchSize into include-filtered sync
 * commands and fails if any batch returns nonzero. syncSuccess converts the aws sync output,
 * appends deleted blob ids, and ships the result and the replicator log directory to the target,
 * by further syncs for an S3 target or by local copies otherwise. The listing is deleted only
 * after all of this succeeds, and the lock methods pick an S3 or local lock by the source path's
 * scheme.
 */
package com.telralix.nexus.replication.cli.aws;

import com.telralix.nexus.replication.cli.LockFile;
import com.telralix.nexus.replication.cli.ProcessExecutor;
import com.telralix.nexus.replication.cli.ReplicationAppSupport;
import com.telralix.nexus.replication.cli.ReplicationLogConverter;
import com.telralix.nexus.replication.cli.RepositoryFileListingReader;
import com.telralix.nexus.replication.cli.configuration.SystemParameters;
import com.telralix.nexus.replication.cli.rsync.LocalLockFile;
import com.telralix.nexus.replication.cli.rsync.RepositoryFileListing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsReplicationApp extends ReplicationAppSupport {

  private final ReplicationLogConverter replicationLogConverter;

  private final RepositoryFileListingReader repositoryFileListingReader;

  /**
   * Command that starts the aws CLI; it is the first word of every command built below.
   */
  private final String executableName;

  /**
   * Maximum number of listing lines per content sync command; a value below 1 never triggers a
   * mid-stream flush, so the whole listing goes into one command.
   */
  private final int syncBatchSize;

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  public AwsReplicationApp(final ProcessExecutor processExecutor,
                           final ReplicationLogConverter replicationLogConverter,
                           final RepositoryFileListingReader repositoryFileListingReader,
                           final String executableName,
                           final int syncBatchSize) {
    super(processExecutor);
    this.replicationLogConverter = Objects.requireNonNull(replicationLogConverter);
    this.repositoryFileListingReader = Objects.requireNonNull(repositoryFileListingReader);
    this.executableName = Objects.requireNonNull(executableName);
    this.syncBatchSize = syncBatchSize;
  }

  @Override
  public void doReplicate(final String fileListingPath,
                          final String sourcePath,
                          final String targetPath,
                          final String fileListingPrefix,
                          final String targetRepositoryName) throws IOException {

    String sourceContent = sourcePath.replaceFirst("/?$", "/content");
    String targetContent = targetPath.replaceFirst("/?$", "/content");
    // The same aws-sync.log path is handed to every batch sync and is then read back by
    // syncSuccess for conversion.
    File logFile = new File(logFileDir, "aws-sync.log");
    String targetSyncLogDir = targetPath.replaceFirst("/?$", "/replication/sync_logs");

    // Runs before the listing is opened, so a missing listing fails with a clear message and the
    // log directory exists before syncSuccess writes the standard log into it.
    validatePaths(fileListingPath, logFileDir);

    try (InputStream fileListing = getFileListing(fileListingPath)) {
      RepositoryFileListing repositoryFileListing =
          repositoryFileListingReader.getRepositoryFileListing(logFileDir, fileListing, fileListingPrefix);

      // A null path means the reader produced no content listing; the syncs are skipped, but
      // syncSuccess still runs so a standard log, including any deleted blob ids, is published.
      if (repositoryFileListing.getPath() != null) {
        log.debug("Executing aws sync to replicate content {}", repositoryFileListing.getPath());
        List<Integer> results =
            processLinesInBatches(new FileReader(repositoryFileListing.getPath().toFile()), syncBatchSize,
            (batch) -> buildAndExecuteSync(batch, sourceContent, targetContent, logFile));
        // Every batch runs even when an earlier one fails, and the results are checked together
        // afterwards; throwing here also skips the listing deletion below, so the listing is kept
        // for another run.
        if (results.stream().anyMatch(r -> r != 0)) {
          throw new IOException("aws sync process failed with result(s) " + results);
        }
      }
      syncSuccess(repositoryFileListing, logFile, targetSyncLogDir, targetRepositoryName);
    }

    log.debug("Deleting the filelisting as processing has completed");
    if (!deleteFileListing(fileListingPath)) {
      throw new IOException("Failed to delete " + fileListingPath);
    }
  }

  /**
   * Adapts executeSync to ToIntFunction, which cannot throw checked exceptions; an IOException
   * leaves processLinesInBatches and doReplicate as an UncheckedIOException.
   */
  private int buildAndExecuteSync(final List<String> batch,
                                  final String sourceContent,
                                  final String targetContent,
                                  final File logFile) {
    try {
      log.debug("syncing batch {}", batch);
      return executeSync(buildFilesFromCommand(batch, sourceContent, targetContent), logFile);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void syncSuccess(final RepositoryFileListing repositoryFileListing,
                           final File logFile,
                           final String targetSyncLogDir,
                           final String targetRepositoryName) throws IOException {
    File standardLogFile = getStandardLogFile();
    log.debug("Writing out standardized log file for target NXRM to ingest {}", standardLogFile.getAbsolutePath());

    // When there is no sync output file, an empty standard log is still created, so later steps
    // always have a file to ship.
    if (logFile.exists()) {
      Files.write(standardLogFile.toPath(), replicationLogConverter.convert(Files.readAllLines(logFile.toPath())),
          StandardCharsets.UTF_8);
    }
    else {
      Files.write(standardLogFile.toPath(), new byte[0]);
    }

    // Deleted blob ids are appended after the converted sync entries
    if (!repositoryFileListing.getDeletedBlobIds().isEmpty()) {
      Files.write(standardLogFile.toPath(), repositoryFileListing.getDeletedBlobIds(), StandardOpenOption.APPEND,
          StandardOpenOption.CREATE);
    }

    // Each target repository gets its own directory under replication/sync_logs, and the
    // replicator logs go into a raw directory beneath it.
    String targetPath = targetSyncLogDir + "/" + targetRepositoryName;
    if (S3Utils.isS3Path(targetPath)) {
      log.debug("Executing aws sync to replicate the sync log to {}", targetPath);
      // Syncs only the standard log file into the repository's directory.
      int result = executeSync(buildSingleFileCommand(standardLogFile.toPath(), targetPath));
      if (result != 0) {
        throw new IOException("Failed to transfer the standard log file to " + targetPath
            + " with result " + result);
      }

      File replicatorLogFileDir = new File(SystemParameters.getInstance().getLogDirPath());
      targetPath += "/raw";
      log.debug("Executing aws sync to replicate the replicator.log files to {}", targetPath);
      // --delete makes the remote raw directory mirror the local log directory, removing remote
      // files that are no longer present locally.
      result = executeSync(buildDirectoryCommandWithDelete(replicatorLogFileDir.toPath(), targetPath));
      if (result != 0) {
        throw new IOException("Failed to transfer the replicator log files to " + targetPath
            + " with result " + result);
      }
    }
    else {
      Path targetSyncLogPath = Paths.get(targetPath);
      Files.createDirectories(targetSyncLogPath);
      log.debug("Copying the standard log file {} to the sync log directory {}",
          standardLogFile.getAbsolutePath(), targetSyncLogPath.toFile().getAbsolutePath());
      // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if that name is
      // already present; names come from the timestamp in getStandardLogFile.
      Files.copy(standardLogFile.toPath(), targetSyncLogPath.resolve(standardLogFile.getName()));

      targetPath += "/raw";
      log.debug("Copying the replicator.log files to the raw sync log directory {}", targetPath);
      // copyDirectory merges into any existing raw directory and, unlike the S3 branch, leaves
      // files there that no longer exist locally.
      FileUtils.copyDirectory(new File(SystemParameters.getInstance().getLogDirPath()),
          new File(targetPath));
    }
  }

  /**
   * Names the standard log after the current time formatted by the inherited SDF; syncSuccess
   * calls it once and reuses the file for every write and copy.
   */
  File getStandardLogFile() {
    return new File(logFileDir, SDF.format(new Date()) + ".log");
  }

  private void validatePaths(final String fileListing, final File logFileDir) throws IOException {
    if (!fileListingExists(fileListing)) {
      throw new IOException("File listing does not exist: " + fileListing);
    }

    // exists() is checked first because mkdirs() returns false for a directory that is already
    // there.
    if (!logFileDir.exists() && !logFileDir.mkdirs()) {
      throw new IOException("Failed to find/create log directory " + logFileDir.getAbsolutePath());
    }
  }

  private String buildFilesFromCommand(final List<String> fileBatch, final String sourcePath, final String targetPath) {
    // Each file in the batch becomes an --include after a global --exclude, so only listed files
    // are synced; a batch [a, b] gives "<exe> s3 sync src dst --exclude * --include a --include
    // b".
    return String.format("%s s3 sync %s %s --exclude * --include %s", executableName, sourcePath, targetPath, String.join(" --include ", fileBatch));
  }

  private String buildDirectoryCommandWithDelete(final Path sourcePath, final String targetPath) {
    return String.format("%s s3 sync %s %s --delete", executableName, sourcePath, targetPath);
  }

  private String buildSingleFileCommand(final Path sourcePath, final String targetPath) {
    // Syncs the file's parent directory filtered down to that one name; "/x/run.log" becomes
    // "<exe> s3 sync /x target --exclude * --include run.log".
    return String.format(
        "%s s3 sync %s %s --exclude * --include %s", executableName, sourcePath.getParent(), targetPath, sourcePath.getFileName());
  }

  /**
   * Streams the listing, so at most batchsize lines are held at once; with 5 lines and batchsize 2
   * the processor is called with 2, 2 and then 1 lines, and three results are returned.
   */
  private List<Integer> processLinesInBatches(final Reader filelisting, final int batchsize,
                                              final ToIntFunction<List<String>> processor) {
    List<Integer> results = new ArrayList<>();
    // Both the reader and the line stream are closed by this try, so the caller hands over
    // ownership of the reader.
    try (Reader reader = filelisting; Stream<String> lines = new BufferedReader(reader).lines()){
      Spliterator<String> spliterator = lines.spliterator();
      List<String> batch = new ArrayList<>(batchsize);
      while(true) {
        boolean more = spliterator.tryAdvance(batch::add);
        if (!more) {
          // The final partial batch is flushed here; an empty listing makes no processor call and
          // returns an empty result list.
          if (!batch.isEmpty()) {
            results.add(processor.applyAsInt(batch));
          }
          break;
        }
        if (batch.size() == batchsize) {
          results.add(processor.applyAsInt(batch));
          // The same list is cleared and reused, so a processor must not keep the list it was
          // given.
          batch.clear();
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return results;
  }

  private boolean fileListingExists(final String fileListingPath) {
    if (S3Utils.isS3Path(fileListingPath)) {
      return S3Utils.objectExists(fileListingPath);
    }

    return new File(fileListingPath).exists();
  }

  private InputStream getFileListing(final String fileListingPath) throws IOException {
    if (S3Utils.isS3Path(fileListingPath)) {
      return S3Utils.getObject(fileListingPath);
    }

    return new FileInputStream(fileListingPath);
  }

  private boolean deleteFileListing(final String fileListingPath) throws IOException {
    if (S3Utils.isS3Path(fileListingPath)) {
      return S3Utils.deleteObject(fileListingPath);
    }

    // Returns false for a local listing that is already gone, which doReplicate treats as a
    // failure.
    return Files.deleteIfExists(Paths.get(fileListingPath));
  }

  @Override
  public boolean isReplicatorRunning(final String sourcePath) {
    return lockFile(sourcePath).isReplicatorRunning();
  }

  @Override
  public void createRunningReplicatorFileLock(final String sourcePath) {
    lockFile(sourcePath).createRunningReplicatorFileLock();
  }

  @Override
  public void deleteRunningReplicatorFileLock(final String sourcePath) {
    lockFile(sourcePath).deleteRunningReplicatorFileLock();
  }

  /**
   * A new lock object is made on every call; each derives its location from sourcePath alone, so
   * separate calls address the same lock.
   */
  LockFile lockFile(final String sourcePath) {
    if (S3Utils.isS3Path(sourcePath)) {
      return new S3LockFile(sourcePath);
    }

    return new LocalLockFile(sourcePath);
  }
}

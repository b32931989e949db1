package com.telralix.nexus.replication.cli.blobstore.file;

import com.telralix.nexus.replication.cli.ReplicationApp;
import com.telralix.nexus.replication.cli.ReplicationBlobstore;
import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file based blobstore implementation
 */
public class FileReplicationBlobstore implements ReplicationBlobstore
{
  private static final String CONTENT = "content";

  private static final String DELETED = "DELETED";

  private static final int COMMAND_PART = 0;

  private static final int PATH_PART = 1;

  private final String basePath;

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  private String fileListingPrefix;

  private String repositoryName;

  public FileReplicationBlobstore(final String basePath) {
    this.basePath = Objects.requireNonNull(basePath);
  }

  /**
   * Only the target-side constructor sets the listing prefix and repository name, and both may be
   * null here, unlike the S3 variant.
   */
  public FileReplicationBlobstore(final String basePath, final String fileListingPrefix, final String repositoryName) {
    this.basePath = Objects.requireNonNull(basePath);
    this.fileListingPrefix = fileListingPrefix;
    this.repositoryName = repositoryName;
  }

  @Override
  public BlobstoreType getType() {
    return BlobstoreType.file;
  }

  @Override
  public String getFileListingPrefix() {
    return fileListingPrefix;
  }

  @Override
  public String getBasePath() {
    return basePath;
  }

  @Override
  public String getRepositoryName() {
    return repositoryName;
  }

  @Override
  public boolean replicateTo(
      final ReplicationApp replicationApp,
      final ReplicationBlobstore replicationBlobstore,
      final String fileListingPrefix,
      final String repositoryName) throws IOException
  {
    Objects.requireNonNull(replicationBlobstore);
    // Both blob store types are accepted as targets. A null or any other type ends in
    // UnsupportedOperationException.
    if (BlobstoreType.file.equals(replicationBlobstore.getType()) || BlobstoreType.s3.equals(replicationBlobstore.getType())) {
      // The prefix argument, not the field, names the listing, so one source can hold one listing
      // per target.
      Path fileListingFullPath = getFileListingPath(fileListingPrefix);
      if (!fileListingFullPath.toFile().exists()) {
        log.info("No filelisting found, nothing to replicate {}", fileListingFullPath.toAbsolutePath());
        // A missing listing is not an error. The caller gets false and nothing is replicated.
        return false;
      }

      // filter the file listing to remove entries that are deleted already in the source, to avoid failures while
      // attempting to replicate them in the target

      filterInvalidPaths(fileListingFullPath);

      // The listing is trimmed before this call, so the replicator only sees entries whose files
      // still exist or that are deletions.
      replicationApp
          .replicate(fileListingFullPath.toString(), basePath, replicationBlobstore.getBasePath(), fileListingPrefix,
              repositoryName);

      // True only means the listing was handed to the replicator. It says nothing of how the copy
      // went.
      return true;
    }
    else {
      throw new UnsupportedOperationException(
          "Cannot replicate to an unsupported blob store type " + replicationBlobstore.getType());
    }
  }

  // Path part to files doesn't include location, so we add base path to 'full' path to validate the file
  private void filterInvalidPaths(final Path fileListingPath) throws IOException {
    // Rewrites the listing in place. Every line is collected into memory before the file is
    // overwritten, so the reader never sees partly written output.
    try (
        Stream<String> lines = Files.lines(fileListingPath, StandardCharsets.UTF_8)) {
      List<String> filteredLines = lines.filter(line -> {
        // each line has two parts command and path
        String[] split = line.split("\\s+");
        // Every non-DELETED line must have at least a command and a path token, or the index
        // lookup below throws.
        String command = split[COMMAND_PART];

        // If the command is deleted, that means it was removed from the file system, so it's okay
        if (DELETED.equalsIgnoreCase(command)) {
          return true;
        }

        // It is an update, but maybe the file was later removed, so we need to check if the file still exists
        Path fullPath = Paths.get(basePath, CONTENT, split[PATH_PART]);

        boolean valid = Files.exists(fullPath);
        if (!valid) {
          log.warn("Invalid file found {}, it will be removed from the file listing before replicating files",
              fullPath.toAbsolutePath());
        }
        return valid;
      }).collect(Collectors.toList());

      // false means overwrite, not append. An empty result leaves an empty listing rather than
      // removing the file.
      FileUtils.writeLines(fileListingPath.toFile(), filteredLines, false);
    }
  }

  private Path getFileListingPath(final String fileListingPrefix) {
    // Example: basePath "/data/blobs" and prefix "dr-maven" give
    // "/data/blobs/replication/dr-maven-filelisting.txt".
    Path fileListing = Paths.get("replication", (fileListingPrefix + "-" + "filelisting.txt"));
    return new File(getBasePath()).toPath().resolve(fileListing.toString());
  }

  @Override
  public String toString() {
    return "file(" + basePath + ")" + ", file listing prefix: " + fileListingPrefix;
  }
}

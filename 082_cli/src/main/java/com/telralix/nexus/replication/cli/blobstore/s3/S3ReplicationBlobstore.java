/*
 * Represents an S3 or local blob store for replication. It builds the file listing location from
 * its base path and a prefix, and checks that the listing exists. It then passes the listing, its
 * own base path and the target's base path to ReplicationApp.replicate. The one-argument
 * constructor leaves the prefix and repository name null, while the three-argument one requires
 * both.
 */
package com.telralix.nexus.replication.cli.blobstore.s3;

import com.telralix.nexus.replication.cli.ReplicationApp;
import com.telralix.nexus.replication.cli.ReplicationBlobstore;
import com.telralix.nexus.replication.cli.aws.S3Utils;
import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ReplicationBlobstore implements ReplicationBlobstore
{
  private final String basePath;

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  private static final int PATH_PART = 1;

  private String fileListingPrefix;

  private String repositoryName;

  public S3ReplicationBlobstore(final String basePath) {
    this.basePath = Objects.requireNonNull(basePath);
  }

  public S3ReplicationBlobstore(final String basePath, final String fileListingPrefix, final String repositoryName) {
    this.basePath = Objects.requireNonNull(basePath);
    // Unlike the one-argument form, this constructor rejects a null prefix or repository name.
    this.fileListingPrefix = Objects.requireNonNull(fileListingPrefix);
    this.repositoryName = Objects.requireNonNull(repositoryName);
  }

  @Override
  public BlobstoreType getType() {
    return BlobstoreType.s3;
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
    Objects.requireNonNull(replicationApp);
    Objects.requireNonNull(replicationBlobstore);

    String fileListingFullPath = getFileListingPath(fileListingPrefix);

    boolean fileExists;
    if (fileListingFullPath.startsWith("s3://")) {
      fileExists = S3Utils.objectExists(fileListingFullPath);
    }
    else {
      fileExists = new File(fileListingFullPath).exists();
    }

    // Returning false tells the caller nothing was replicated, and true only means replicate was
    // invoked.
    if (!fileExists) {
      log.info("No filelisting found, nothing to replicate {}", fileListingFullPath);
      return false;
    }

    // The prefix and repository name come from the arguments, not from this instance's fields.
    replicationApp
        .replicate(fileListingFullPath, getBasePath(), replicationBlobstore.getBasePath(), fileListingPrefix,
                repositoryName);
    return true;
  }

  private String getFileListingPath(final String fileListingPrefix) {
    String fileListingPath = "replication/" + fileListingPrefix + "-" + "filelisting.txt";
    return getBasePath() + fileListingPath;
  }

  @Override
  public String toString() {
    return "s3(" + basePath + ")";
  }
}

/*
 * Describes one source blob store, given by path and type, together with its targets, and turns
 * them into ReplicationBlobstore instances. The source gets an instance holding only its base
 * path. Each target gets an instance carrying a file listing prefix and its repository name.
 */
package com.telralix.nexus.replication.cli.configuration;

import com.telralix.nexus.replication.cli.ReplicationBlobstore;
import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;
import com.telralix.nexus.replication.cli.blobstore.file.FileReplicationBlobstore;
import com.telralix.nexus.replication.cli.blobstore.s3.S3ReplicationBlobstore;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SourceBlobStoreConfig
{
  private List<TargetConfig> targets;

  private String path;

  private BlobstoreType type;

  public SourceBlobStoreConfig() {
  }

  public SourceBlobStoreConfig(final List<TargetConfig> targets, final String path, final BlobstoreType type) {
    this.targets = targets;
    this.path = path;
    this.type = type;
  }

  public List<TargetConfig> getTargets() {
    return targets;
  }

  public void setTargets(
      final List<TargetConfig> targets)
  {
    this.targets = targets;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public BlobstoreType getType() {
    return type;
  }

  public void setType(final BlobstoreType type) {
    this.type = type;
  }

  public ReplicationBlobstore getSourceBlobstoreInstance() {
    return getSourceBlobstoreInstance(getType(), this.getPath());
  }

  public List<ReplicationBlobstore> getTargetBlobstoreInstances() {
    // Keeps the order of targets. Each prefix is connectionName-repositoryName, so connection "dr"
    // with repository "maven" gives "dr-maven". A null target list throws NullPointerException.
    return IntStream.range(0, targets.size()).mapToObj(i ->
        getTargetBlobstoreInstance(targets.get(i).getType(), targets.get(i).getPath(),
            targets.get(i).getConnectionName() + "-" + targets.get(i).getRepositoryName(),
            targets.get(i).getRepositoryName())).collect(Collectors.toList());
  }

  private ReplicationBlobstore getTargetBlobstoreInstance(final BlobstoreType blobstoreType, final String basePath,
                                                          final String fileListingPrefix, final String repositoryName) {
    // A null type throws NullPointerException here rather than reaching the
    // IllegalArgumentException.
    if (blobstoreType.equals(BlobstoreType.file)) {
      return new FileReplicationBlobstore(basePath, fileListingPrefix, repositoryName);
    }
    else if (blobstoreType.equals(BlobstoreType.s3)) {
      return new S3ReplicationBlobstore(basePath, fileListingPrefix, repositoryName);
    }
    // Reached only if a type is neither file nor s3.
    throw new IllegalArgumentException("Unsupported type of blobstore requested: " + blobstoreType.name());
  }

  /**
   * replicateTo takes the prefix and repository name as arguments, so a source instance needs only
   * its path.
   */
  private ReplicationBlobstore getSourceBlobstoreInstance(final BlobstoreType blobstoreType, final String basePath) {
    if (blobstoreType.equals(BlobstoreType.file)) {
      return new FileReplicationBlobstore(basePath);
    }
    else if (blobstoreType.equals(BlobstoreType.s3)) {
      return new S3ReplicationBlobstore(basePath);
    }
    throw new IllegalArgumentException("Unsupported type of blobstore requested: " + blobstoreType.name());
  }

  @Override
  public String toString() {
    return "{" + System.lineSeparator() +
        "    path=" + path + "," + System.lineSeparator() +
        "    type=" + type + "," + System.lineSeparator() +
        "    targets=" + targets + System.lineSeparator() +
        "  }";
  }
}

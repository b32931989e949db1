package com.telralix.nexus.replication.cli.rsync;

import java.nio.file.Path;
import java.util.List;

/**
 * The blobs of one repository to replicate: a listing file of blob paths to copy (null when there are none) and
 * the "d <blob id>" lines of deleted blobs.
 */
public class RepositoryFileListing {

  private String repository;

  private Path path;

  private List<String> deletedBlobIds;

  public RepositoryFileListing() {
  }

  public RepositoryFileListing(final String repository, final Path path, final List<String> deletedBlobIds) {
    this.repository = repository;
    this.path = path;
    this.deletedBlobIds = deletedBlobIds;
  }

  public RepositoryFileListing(final String repository, final List<String> deletedBlobIds) {
    this(repository, null, deletedBlobIds);
  }

  public String getRepository() {
    return repository;
  }

  public Path getPath() {
    return path;
  }

  public void setPath(final Path path) {
    this.path = path;
  }

  public List<String> getDeletedBlobIds() {
    return deletedBlobIds;
  }

  public void setDeletedBlobIds(final List<String> deletedBlobIds) {
    this.deletedBlobIds = deletedBlobIds;
  }
}

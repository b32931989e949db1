/*
 * Holds one replication target's settings (path, blobstore type, repository name, connection
 * name), each readable and replaceable through getters and setters with no checks, so any may be
 * null.
 */
package com.telralix.nexus.replication.cli.configuration;

import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;

public class TargetConfig
{
  private String path;

  private String repositoryName;

  private BlobstoreType type;

  private String connectionName;

  /**
   * Leaves every field null until the setters fill it.
   */
  public TargetConfig() {
  }

  /**
   * Takes type second and repositoryName third, unlike the field order, so positional callers must
   * match this order.
   */
  public TargetConfig(final String path,
                      final BlobstoreType type,
                      final String repositoryName,
                      final String connectionName) {
    this.path = path;
    this.type = type;
    this.repositoryName = repositoryName;
    this.connectionName = connectionName;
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

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getConnectionName() {
    return connectionName;
  }

  public void setConnectionName(final String connectionName) {
    this.connectionName = connectionName;
  }

  @Override
  public String toString() {
    // Puts each field on its own line indented six spaces, joined by the platform line separator;
    // null fields print as "null", and connectionName comes before repositoryName.
    return "{" + System.lineSeparator() +
        "      path=" + path + "," + System.lineSeparator() +
        "      type=" + type + "," + System.lineSeparator() +
        "      connectionName=" + connectionName + "," + System.lineSeparator() +
        "      repositoryName=" + repositoryName + System.lineSeparator() +
        "    }";
  }
}

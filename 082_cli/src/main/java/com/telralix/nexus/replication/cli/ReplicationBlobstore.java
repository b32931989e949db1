/*
 * Describes one blobstore end of a replication, with its base path, type, listing prefix and
 * repository name, and drives copying to a target through a given ReplicationApp.
 */
package com.telralix.nexus.replication.cli;

import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;

import java.io.IOException;

public interface ReplicationBlobstore {

  String getBasePath();

  BlobstoreType getType();

  String getFileListingPrefix();

  String getRepositoryName();

  boolean replicateTo(final ReplicationApp replicationApp,
                      ReplicationBlobstore target,
                      String targetPrefix,
                      String targetRepositoryName) throws IOException;
}

/*
 * Chooses the replication tool for one source and target pair. If either side is an S3 blobstore,
 * the AWS-based app is built with the configured AWS executable and sync batch size; otherwise the
 * rsync-based app is built with the configured rsync executable. Every call builds a new app with
 * its own ProcessExecutor and listing reader, so parallel callers share neither through it.
 */
package com.telralix.nexus.replication.cli;

import com.telralix.nexus.replication.cli.aws.AwsReplicationApp;
import com.telralix.nexus.replication.cli.aws.AwsReplicationLogConverter;
import com.telralix.nexus.replication.cli.blobstore.BlobstoreType;
import com.telralix.nexus.replication.cli.configuration.ReplicatorConfiguration;
import com.telralix.nexus.replication.cli.rsync.RsyncReplicationApp;
import com.telralix.nexus.replication.cli.rsync.RsyncReplicationLogConverter;

public class ReplicationAppFactory {

  public ReplicationApp makeReplicationApp(final ReplicatorConfiguration config,
                                           final ReplicationBlobstore source,
                                           final ReplicationBlobstore target) {
    if (source.getType().equals(BlobstoreType.s3) || target.getType().equals(BlobstoreType.s3)) {
      return new AwsReplicationApp(new ProcessExecutor(),
          new AwsReplicationLogConverter(),
          new RepositoryFileListingReader(),
          config.getAwsExecutable(),
          config.getSyncBatchSize());
    } else {
      return new RsyncReplicationApp(
          new ProcessExecutor(),
          new RsyncReplicationLogConverter(),
          config.getRsyncExecutable(),
          new RepositoryFileListingReader());
    }
  }
}

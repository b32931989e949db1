/*
 * Stand-in for the host's blob store API: tells the blob stores whose blobs are being moved to another store
 * (their deletes and compaction wait meanwhile).
 */
package org.sonatype.nexus.blobstore.api;

public interface BlobStoreMigrationStateProvider
{
  boolean isMigrationActive();

  boolean isBlobStoreMigrating(String blobStoreName);
}

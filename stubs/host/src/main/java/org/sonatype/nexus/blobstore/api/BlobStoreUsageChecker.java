/*
 * Stand-in for the host's blob store API: tells whether a blob (by store, id and blob name) is still in use.
 */
package org.sonatype.nexus.blobstore.api;

@FunctionalInterface
public interface BlobStoreUsageChecker
{
  boolean test(BlobStore blobStore, BlobId blobId, String blobName);
}

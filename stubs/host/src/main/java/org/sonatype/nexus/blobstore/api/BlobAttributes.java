/*
 * Stand-in for the host's blob store API: what a store keeps beside a blob's bytes.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.Optional;

public interface BlobAttributes
{
  Map<String, String> getHeaders();

  /**
   * Where a soft-deleted blob was, for a soft-delete marker; empty for a blob.
   */
  Optional<String> getOriginalLocation();

  /**
   * Whether the blob is soft-deleted (the stand-in's stores delete blobs at once).
   */
  default boolean isDeleted() {
    return false;
  }
}

/*
 * Stand-in for the host's content API: the blob of an asset, with its size, type and checksums.
 */
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;

public interface AssetBlob
{
  BlobRef blobRef();

  long blobSize();

  String contentType();

  /**
   * Checksums by hash algorithm name ("sha1", "sha256", ...).
   */
  Map<String, String> checksums();

  OffsetDateTime blobCreated();

  default java.util.Optional<String> createdBy() {
    return java.util.Optional.empty();
  }

  default java.util.Optional<String> createdByIp() {
    return java.util.Optional.empty();
  }
}

/*
 * Stand-in for the host's fluent content API: ingests bytes into the repository's blob store as temporary
 * blobs, hashed on the way.
 */
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentBlobs
{
  TempBlob ingest(Payload payload, Iterable<HashAlgorithm> hashing);

  /**
   * Ingests the payload into a temporary blob carrying the extra headers (kept by the asset's blob made from it).
   */
  TempBlob ingest(Payload payload, Map<String, String> headers, Iterable<HashAlgorithm> hashing);

  /**
   * The metrics of the repository's blob store.
   */
  BlobStoreMetrics getMetrics();

  TempBlob ingest(InputStream in, @Nullable String contentType, Iterable<HashAlgorithm> hashing);

  /**
   * Ingests a file (the blob store here copies it; hard linking is not done).
   */
  default TempBlob ingest(final Path file, @Nullable final String contentType, final Iterable<HashAlgorithm> hashing,
                          final boolean hardLinkingEnabled) throws IOException
  {
    try (InputStream in = java.nio.file.Files.newInputStream(file)) {
      return ingest(in, contentType, hashing);
    }
  }
}

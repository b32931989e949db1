/*
 * Stand-in for the host's fluent content API: ingests bytes into the repository's blob store as temporary
 * blobs, hashed on the way.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentBlobs
{
  TempBlob ingest(Payload payload, Iterable<HashAlgorithm> hashing);

  TempBlob ingest(InputStream in, @Nullable String contentType, Iterable<HashAlgorithm> hashing);
}

/*
 * Stand-in for the host's fluent content API: ingest into the repository's blob store.
 */
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.MultiHashingInputStream;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

class FluentBlobsImpl
    implements FluentBlobs
{
  static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

  private final ContentFacetSupport facet;

  FluentBlobsImpl(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  @Override
  public TempBlob ingest(final Payload payload, final Iterable<HashAlgorithm> hashing) {
    try (InputStream in = payload.openInputStream()) {
      return ingest(in, payload.getContentType(), hashing);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public TempBlob ingest(final InputStream in, final String contentType, final Iterable<HashAlgorithm> hashing) {
    return ingest(in, contentType, Map.of(), hashing);
  }

  @Override
  public TempBlob ingest(final Payload payload, final Map<String, String> headers, final Iterable<HashAlgorithm> hashing) {
    try (InputStream in = payload.openInputStream()) {
      return ingest(in, payload.getContentType(), headers, hashing);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private TempBlob ingest(final InputStream in, final String contentType, final Map<String, String> extraHeaders,
                          final Iterable<HashAlgorithm> hashing)
  {
    BlobStore blobStore = facet.blobStore();
    MultiHashingInputStream hashingStream = new MultiHashingInputStream(hashing, in);
    Map<String, String> headers = new HashMap<>(extraHeaders);
    headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType != null ? contentType : DEFAULT_CONTENT_TYPE);
    headers.put(BlobStore.BLOB_NAME_HEADER, "temp");
    Blob blob = blobStore.create(hashingStream, headers);
    return new TempBlob(blob, hashingStream.hashes(), true, blobStore);
  }

  @Override
  public org.sonatype.nexus.blobstore.api.BlobStoreMetrics getMetrics() {
    return facet.blobStore().getMetrics();
  }
}

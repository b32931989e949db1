/*
 * Stand-in for the host's temporary blob: ingested bytes in the repository's blob store with the hashes taken
 * while storing them; closing it removes the blob (an asset saved with it keeps its own copy).
 */
package org.sonatype.nexus.repository.view.payloads;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class TempBlob
    implements Closeable, Supplier<InputStream>
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final boolean hashesVerified;

  private final BlobStore blobStore;

  private boolean deleted;

  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, final boolean hashesVerified,
                  final BlobStore blobStore)
  {
    this.blob = blob;
    this.hashes = hashes;
    this.hashesVerified = hashesVerified;
    this.blobStore = blobStore;
  }

  public Blob getBlob() {
    return blob;
  }

  public BlobStore getBlobStore() {
    return blobStore;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  public boolean getHashesVerified() {
    return hashesVerified;
  }

  @Override
  public InputStream get() {
    return blob.getInputStream();
  }

  @Override
  public synchronized void close() {
    if (!deleted) {
      blobStore.delete(blob.getId(), "Removing temporary blob");
      deleted = true;
    }
  }
}

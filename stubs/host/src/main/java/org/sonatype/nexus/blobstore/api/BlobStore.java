/*
 * Stand-in for the host's blob store API: a blob store, known by its configuration; a store of a type the
 * stand-in cannot hold blobs in refuses them.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.util.Map;

public interface BlobStore
{
  String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  String BLOB_NAME_HEADER = "BlobStore.blob-name";

  String CREATED_BY_HEADER = "BlobStore.created-by";

  BlobStoreConfiguration getBlobStoreConfiguration();

  default Blob create(final InputStream in, final Map<String, String> headers) {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType() + " holds no blobs", null);
  }

  default Blob copy(final BlobId blobId, final Map<String, String> headers) {
    throw new BlobStoreException("Blob store type " + getBlobStoreConfiguration().getType() + " holds no blobs", blobId);
  }

  default Blob get(final BlobId blobId) {
    return null;
  }

  default boolean delete(final BlobId blobId, final String reason) {
    return false;
  }
}

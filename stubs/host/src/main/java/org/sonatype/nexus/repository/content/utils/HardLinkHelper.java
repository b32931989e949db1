/*
 * Stand-in for the host's import helper: puts a file into the blob store a repository's storage names, as a
 * blob of its own (the file blob store here copies the bytes; no hard link is made).
 */
package org.sonatype.nexus.repository.content.utils;

import java.io.File;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

@Component
public class HardLinkHelper
{
  private final BlobStoreManager blobStoreManager;

  public HardLinkHelper(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = blobStoreManager;
  }

  public Blob ingestHardLink(final Repository repository, final File file, final HashCode sha1) {
    BlobStore blobStore = blobStoreManager.get(
        repository.getConfiguration().attributes("storage").get("blobStoreName", String.class));
    return blobStore.create(file.toPath(), Map.of(BlobStore.BLOB_NAME_HEADER, file.getName(),
        BlobStore.CREATED_BY_HEADER, "system"), file.length(), sha1);
  }
}

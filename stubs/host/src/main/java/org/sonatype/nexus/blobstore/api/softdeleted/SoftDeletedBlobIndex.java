/*
 * Stand-in for the host's index of soft-deleted blobs: the stand-in's stores delete blobs at once, so it holds
 * the ids a store marked only until they are gone.
 */
package org.sonatype.nexus.blobstore.api.softdeleted;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.springframework.stereotype.Component;

@Component
public class SoftDeletedBlobIndex
{
  private final Set<String> ids = ConcurrentHashMap.newKeySet();

  public void createRecord(final BlobId blobId, final String storeName) {
    ids.add(storeName + ":" + blobId.asUniqueString());
  }

  public void deleteRecord(final String storeName, final BlobId blobId) {
    ids.remove(storeName + ":" + blobId.asUniqueString());
  }

  public int count(final String storeName) {
    return (int) ids.stream().filter(id -> id.startsWith(storeName + ":")).count();
  }
}

/*
 * Stand-in for the host's soft-deleted blob index: moves the records of soft-deleted blobs moved to other stores.
 * The stand-in's stores soft-delete nothing (a delete removes the blob), so there are no records to move.
 */
package org.sonatype.nexus.blobstore.api.softdeleted;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.springframework.stereotype.Component;

@Component
public class SoftDeletedBlobMoveService
{
  /**
   * Points the records of the moved soft-deleted blobs (blob id to the store it now is in) away from the source.
   */
  public void updateMovedBlobRecords(final Map<BlobId, String> movedBlobTargets, final String sourceBlobStoreName) {
    if (!movedBlobTargets.isEmpty()) {
      throw new IllegalStateException("No soft-deleted blobs are kept, none can have moved from "
          + sourceBlobStoreName);
    }
  }
}

/*
 * Stand-in for the host's repository move API: reads a blob of a repository being moved from the store it leaves.
 */
package org.sonatype.nexus.repository.move;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;

public interface RepositoryMoveService
{
  @Nullable
  Blob getIfBeingMoved(BlobRef blobRef, String sourceRepositoryName);
}

/*
 * Stand-in for the host's blob store group service: whether blob store groups can be used (the stand-in's blob
 * store manager always holds them), and turning a store into a group.
 */
package org.sonatype.nexus.blobstore.group;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class BlobStoreGroupService
{
  @Autowired
  @Lazy
  private BlobStoreManager blobStoreManager;

  public boolean isEnabled() {
    return true;
  }

  /**
   * Makes the store the one member of a new group of its name; the store gets the new name.
   */
  public BlobStoreGroup convert(final BlobStore blobStore, final String newNameForOriginal) {
    return blobStoreManager.convertToGroup(blobStore, newNameForOriginal);
  }
}

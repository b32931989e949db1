/*
 * Stand-in for the host's blob store group service: whether blob store groups can be used (the stand-in's blob
 * store manager always holds them).
 */
package org.sonatype.nexus.blobstore.group;

import org.springframework.stereotype.Component;

@Component
public class BlobStoreGroupService
{
  public boolean isEnabled() {
    return true;
  }
}

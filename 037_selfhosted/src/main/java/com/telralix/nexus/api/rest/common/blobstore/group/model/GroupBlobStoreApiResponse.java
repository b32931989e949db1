package com.telralix.nexus.api.rest.common.blobstore.group.model;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

/**
 * A group blob store as made: its name and settings.
 */
public class GroupBlobStoreApiResponse
    extends GroupBlobStoreApiModel
{
  private final String name;

  public GroupBlobStoreApiResponse(final BlobStoreConfiguration configuration) {
    super(configuration);
    this.name = configuration.getName();
  }

  public String getName() {
    return name;
  }
}

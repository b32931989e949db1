/*
 * Adds the required, non-blank name to the group settings; when building a configuration, it sets
 * the name and then lets the parent add the type, members and fill policy.
 */
package com.telralix.nexus.api.rest.common.blobstore.group.model;

import javax.validation.constraints.NotBlank;

import io.swagger.annotations.ApiModelProperty;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

/**
 * A new group blob store: its name and settings.
 */
public class GroupBlobStoreApiCreateRequest
    extends GroupBlobStoreApiModel
{
  @NotBlank
  @ApiModelProperty("The name of the group blob store")
  private String name;

  @Override
  public BlobStoreConfiguration toBlobStoreConfiguration(final BlobStoreConfiguration configuration) {
    // Set first on the same configuration object, which the parent fills in and returns.
    configuration.setName(name);
    return super.toBlobStoreConfiguration(configuration);
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}

/*
 * Stand-in for the host's repository REST model: a hosted repository's storage and write policy.
 */
package org.sonatype.nexus.repository.rest.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HostedStorageAttributes
    extends StorageAttributes
{
  protected final String writePolicy;

  @JsonCreator
  public HostedStorageAttributes(
      @JsonProperty("blobStoreName") final String blobStoreName,
      @JsonProperty("strictContentTypeValidation") final Boolean strictContentTypeValidation,
      @JsonProperty("writePolicy") final String writePolicy)
  {
    super(blobStoreName, strictContentTypeValidation);
    this.writePolicy = writePolicy;
  }

  public String getWritePolicy() {
    return writePolicy;
  }
}

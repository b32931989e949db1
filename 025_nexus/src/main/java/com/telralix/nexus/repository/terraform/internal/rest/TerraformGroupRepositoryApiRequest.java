/*
 * Carries the JSON body for creating or updating a Terraform group repository, fixing the format
 * to terraform and always holding a non-null Terraform attributes block.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.GroupRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.TerraformAttributes;

/**
 * Any format or type in incoming JSON is ignored; the constructor sets the format instead.
 */
@JsonIgnoreProperties({"format", "type"})
public class TerraformGroupRepositoryApiRequest extends GroupRepositoryApiRequest {

  private final TerraformAttributes terraform;

  @JsonCreator
  public TerraformGroupRepositoryApiRequest(
          @JsonProperty("name") final String name,
          @JsonProperty("online") final Boolean online,
          @JsonProperty("storage") final StorageAttributes storage,
          @JsonProperty("group") final GroupAttributes group,
          @JsonProperty("terraform") TerraformAttributes terraform) {

    // The format is fixed to terraform rather than taken from the request body.
    super(name, "terraform", online, storage, group);
    // A request without a terraform object gets a default block, so getTerraform never returns
    // null.
    this.terraform = terraform != null ? terraform : new TerraformAttributes();
  }

  public TerraformAttributes getTerraform() {
    return terraform;
  }
}

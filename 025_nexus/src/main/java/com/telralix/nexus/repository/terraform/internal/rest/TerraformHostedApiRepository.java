/*
 * Describes a Terraform hosted repository as returned by the REST API, adding a signing attributes
 * field to the generic hosted model.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiHostedRepository;

/**
 * Format and type are ignored when JSON is read, but allowGetters keeps their getters serialized,
 * so both still appear in output.
 */
@ApiModel(description = "Terraform hosted repository configuration")
@JsonIgnoreProperties(value = {"format", "type"}, allowGetters = true)
public class TerraformHostedApiRepository
    extends SimpleApiHostedRepository
{
  // Marked required in the API documentation only. The constructor accepts null, and the adapter
  // passes null: the signing key and passphrase are secrets, never answered.
  @ApiModelProperty(value = "GPG signing configuration for providers (mandatory for new repositories)", required = true)
  private final TerraformSigningAttributes terraformSigning;

  // Jackson builds instances through this constructor, binding each JSON property to the parameter
  // with the same JsonProperty name.
  @JsonCreator
  public TerraformHostedApiRepository(
      @JsonProperty("name") final String name,
      @JsonProperty("url") final String url,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final HostedStorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("component") final ComponentAttributes component,
      @JsonProperty("terraformSigning") final TerraformSigningAttributes terraformSigning) {
    // The format is fixed to terraform here, whatever the input holds.
    super(name, "terraform", url, online, storage, cleanup, component);
    this.terraformSigning = terraformSigning;
  }

  // Returns null for views built by the adapter, since it never fills this field.
  public TerraformSigningAttributes getTerraformSigning() {
    return terraformSigning;
  }
}

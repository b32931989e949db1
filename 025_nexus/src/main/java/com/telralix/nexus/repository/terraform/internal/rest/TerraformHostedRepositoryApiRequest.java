/*
 * Carries the JSON body for creating or updating a Terraform hosted repository, which must include
 * the signing key pair and passphrase.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;

/**
 * Any component field in incoming JSON is dropped; the constructor passes null for the component
 * attributes.
 */
@JsonIgnoreProperties("component")
public class TerraformHostedRepositoryApiRequest
    extends HostedRepositoryApiRequest
{
  /**
   * Bean validation rejects a request without signing attributes and, through Valid, also checks
   * the constraints declared inside them.
   */
  @NotNull
  @Valid
  protected final TerraformSigningAttributes terraformSigning;

  @JsonCreator
  public TerraformHostedRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final HostedStorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("terraformSigning") final TerraformSigningAttributes terraformSigning) {
    // The format is fixed to terraform, and the component attributes are always null.
    super(name, "terraform", online, storage, cleanup, null);
    this.terraformSigning = terraformSigning;
  }

  public TerraformSigningAttributes getTerraformSigning() {
    return terraformSigning;
  }
}

/*
 * Holds the GPG secret key and its passphrase that a Terraform hosted repository receives over
 * REST. Jackson fills both through the constructor from the "keypair" and "passphrase" keys, and
 * either one is null when its key is absent.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.swagger.annotations.ApiModelProperty;

/**
 * GPG key pair a Terraform hosted repository signs provider checksums with.
 */
public class TerraformSigningAttributes
{
  @ApiModelProperty(value = "ASCII-armoured GPG secret key")
  private final String keypair;

  @ApiModelProperty(value = "Passphrase of the secret key")
  private final String passphrase;

  @JsonCreator
  public TerraformSigningAttributes(
      @JsonProperty("keypair") final String keypair,
      @JsonProperty("passphrase") final String passphrase)
  {
    this.keypair = keypair;
    this.passphrase = passphrase;
  }

  public String getKeypair() {
    return keypair;
  }

  public String getPassphrase() {
    return passphrase;
  }
}

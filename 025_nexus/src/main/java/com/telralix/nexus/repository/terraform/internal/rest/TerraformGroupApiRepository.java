/*
 * Describes a group repository of format "terraform" for REST responses, adding terraform
 * attributes to the group and storage settings the superclass keeps. The constructor fixes the
 * format to "terraform" and replaces null attributes with a new default instance, so getTerraform
 * never returns null. The format, type and url properties are ignored when JSON is read into this
 * class but are still written out, since getters are allowed.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.swagger.annotations.ApiModel;

import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiGroupRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.TerraformAttributes;

/**
 * A Terraform group repository as read over REST, with its terraform attributes.
 */
@ApiModel(description = "Terraform group repository configuration")
@JsonIgnoreProperties(value = {"format", "type", "url"}, allowGetters = true)
public class TerraformGroupApiRepository
    extends SimpleApiGroupRepository
{
  private final TerraformAttributes terraform;

  public TerraformGroupApiRepository(
      final String name,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final GroupAttributes group,
      final TerraformAttributes terraform)
  {
    super(name, "terraform", url, online, storage, group);
    this.terraform = terraform != null ? terraform : new TerraformAttributes();
  }

  public TerraformAttributes getTerraform() {
    return terraform;
  }
}

/*
 * Describes a Terraform proxy repository as returned by the REST API. It adds to the generic proxy
 * model a Terraform attributes block, whose requireAuthentication flag the adapter fills in.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiProxyRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.TerraformAttributes;

/**
 * Format, type and url are ignored on input but still written on output through their getters.
 */
@ApiModel(description = "Terraform proxy repository configuration")
@JsonIgnoreProperties(value = {"format", "type", "url"}, allowGetters = true)
public class TerraformProxyApiRepository
    extends SimpleApiProxyRepository
{
  // Never null, because the constructor substitutes a default block.
  @ApiModelProperty(value = "Terraform-specific repository attributes", required = false)
  private final TerraformAttributes terraform;

  // PROPERTIES mode binds JSON properties to the constructor parameters by their JsonProperty
  // names.
  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public TerraformProxyApiRepository(
      @JsonProperty("name") final String name,
      @JsonProperty("url") final String url,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final StorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("proxy") final ProxyAttributes proxy,
      @JsonProperty("negativeCache") final NegativeCacheAttributes negativeCache,
      @JsonProperty("httpClient") final HttpClientAttributes httpClient,
      @JsonProperty("routingRuleName") final String routingRuleName,
      @JsonProperty("replication") @JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL) final ReplicationAttributes replication,
      @JsonProperty("terraform") final TerraformAttributes terraformAttributes) {
    // The format is fixed to terraform, whatever the input holds.
    super(name, "terraform", url, online, storage, cleanup, proxy, negativeCache, httpClient, routingRuleName, replication);
    // A missing terraform object yields a default block, so getTerraform never returns null.
    this.terraform = terraformAttributes != null ? terraformAttributes : new TerraformAttributes();
  }

  public TerraformAttributes getTerraform() {
    return terraform;
  }
}

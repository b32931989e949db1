/*
 * Carries a Terraform proxy repository's settings as read from a JSON request body. Jackson builds
 * it through the annotated constructor, which hands the common proxy settings to the superclass
 * with the format fixed to "terraform" and keeps the terraform attributes apart. Any format or
 * type in the body is dropped, so a client cannot pick another format.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.TerraformAttributes;

/**
 * Request to create or update a Terraform proxy repository. The format is always "terraform".
 */
@JsonIgnoreProperties({"format", "type"})
public class TerraformProxyRepositoryApiRequest
    extends ProxyRepositoryApiRequest
{
  // Non-null once constructed: the proxy configuration converter calls
  // getTerraform().getRequireAuthentication() with no null check.
  private final TerraformAttributes terraform;

  @JsonCreator
  public TerraformProxyRepositoryApiRequest(
      @JsonProperty("name") final String name,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("storage") final StorageAttributes storage,
      @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
      @JsonProperty("proxy") final ProxyAttributes proxy,
      @JsonProperty("negativeCache") final NegativeCacheAttributes negativeCache,
      @JsonProperty("httpClient") final HttpClientAttributes httpClient,
      @JsonProperty("routingRule") final String routingRule,
      @JsonProperty("replication") final ReplicationAttributes replication,
      @JsonProperty("terraform") final TerraformAttributes terraform)
  {
    super(name, "terraform", online, storage, cleanup, proxy, negativeCache, httpClient, routingRule, replication);
    // A body without a "terraform" key gets an empty TerraformAttributes instead of null; for
    // example, a body of only {"name":"tf-proxy"} still yields a usable attributes object.
    this.terraform = terraform != null ? terraform : new TerraformAttributes();
  }

  public TerraformAttributes getTerraform() {
    return terraform;
  }
}

/*
 * Stand-in for the host's REST resources of cargo repositories, which no folder holds: create, update and read
 * cargo hosted, proxy and group repositories at /v1/repositories/cargo/<type>, with the generic request models
 * and conversions of each type.
 */
package org.sonatype.nexus.repository.rest.api;

import javax.ws.rs.Path;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.sonatype.nexus.repository.rest.GroupRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.GroupRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.stereotype.Component;

public final class CargoRepositoriesApiResources
{
  private static final String CARGO = "cargo";

  private CargoRepositoriesApiResources() {
  }

  @Component
  @Path("/v1/repositories/cargo/hosted")
  public static class Hosted
      extends AbstractRepositoriesApiResource<HostedRequest>
  {
    public Hosted() {
      setConfigurationConverter(new HostedRepositoryApiRequestToConfigurationConverter<>());
    }
  }

  @Component
  @Path("/v1/repositories/cargo/proxy")
  public static class Proxy
      extends AbstractRepositoriesApiResource<ProxyRequest>
  {
    public Proxy(final RoutingRuleStore routingRuleStore) {
      setConfigurationConverter(new ProxyRepositoryApiRequestToConfigurationConverter<>(routingRuleStore));
    }
  }

  @Component
  @Path("/v1/repositories/cargo/group")
  public static class Group
      extends AbstractRepositoriesApiResource<GroupRequest>
  {
    public Group() {
      setConfigurationConverter(new GroupRepositoryApiRequestToConfigurationConverter<>());
    }
  }

  public static class HostedRequest
      extends HostedRepositoryApiRequest
  {
    @JsonCreator
    public HostedRequest(
        @JsonProperty("name") final String name,
        @JsonProperty("online") final Boolean online,
        @JsonProperty("storage") final HostedStorageAttributes storage,
        @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
        @JsonProperty("component") final ComponentAttributes component)
    {
      super(name, CARGO, online, storage, cleanup, component);
    }
  }

  public static class ProxyRequest
      extends ProxyRepositoryApiRequest
  {
    @JsonCreator
    public ProxyRequest(
        @JsonProperty("name") final String name,
        @JsonProperty("online") final Boolean online,
        @JsonProperty("storage") final StorageAttributes storage,
        @JsonProperty("cleanup") final CleanupPolicyAttributes cleanup,
        @JsonProperty("proxy") final ProxyAttributes proxy,
        @JsonProperty("negativeCache") final NegativeCacheAttributes negativeCache,
        @JsonProperty("httpClient") final HttpClientAttributes httpClient,
        @JsonProperty("routingRule") final String routingRule,
        @JsonProperty("replication") final ReplicationAttributes replication)
    {
      super(name, CARGO, online, storage, cleanup, proxy, negativeCache, httpClient, routingRule, replication);
    }
  }

  public static class GroupRequest
      extends GroupRepositoryApiRequest
  {
    @JsonCreator
    public GroupRequest(
        @JsonProperty("name") final String name,
        @JsonProperty("online") final Boolean online,
        @JsonProperty("storage") final StorageAttributes storage,
        @JsonProperty("group") final GroupAttributes group)
    {
      super(name, CARGO, online, storage, group);
    }
  }
}

/*
 * Turns a nuget repository into its REST API model, chosen by repository type. A proxy gets a
 * nuget-specific model that includes nuget attributes read from the "nugetProxy" configuration
 * section. A hosted repository gets a generic hosted model tagged "nuget". Groups and every other
 * type are handled by the superclass. Online state, name and url are read once and shared by both
 * nuget-specific branches.
 */
package com.telralix.nexus.repository.nuget.api;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.api.SimpleApiRepositoryAdapter;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiHostedRepository;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("nuget")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetApiRepositoryAdapter
    extends SimpleApiRepositoryAdapter
{
  @Autowired
  public NugetApiRepositoryAdapter(final RoutingRuleStore routingRuleStore) {
    super(routingRuleStore);
  }

  @Override
  public AbstractApiRepository adapt(final Repository repository) {
    boolean online = repository.getConfiguration().isOnline();
    String name = repository.getName();
    String url = repository.getUrl();

    // Switches on the type's string form, so any value other than exactly "proxy" or "hosted"
    // reaches the superclass adapter.
    switch (repository.getType().toString()) {
      case "proxy":
        return new NugetProxyApiRepository(
            name,
            url,
            online,
            getHostedStorageAttributes(repository),
            getCleanupPolicyAttributes(repository),
            getProxyAttributes(repository),
            getNegativeCacheAttributes(repository),
            getHttpClientAttributes(repository),
            getRoutingRuleName(repository),
            createNugetAttributes(repository),
            getReplicationAttributes(repository)
        );
      case "hosted":
        return new SimpleApiHostedRepository(
            name,
            "nuget",
            url,
            online,
            getHostedStorageAttributes(repository),
            getCleanupPolicyAttributes(repository),
            getComponentAttributes(repository)
        );
      case "group":
      default:
        return super.adapt(repository);
    }
  }

  /**
   * The cache max age is read as a Number and converted with toInt. The protocol version is passed
   * to toString with "V3" as its fallback. NugetVersion.valueOf then needs the exact name "V2" or
   * "V3"; any other stored string throws IllegalArgumentException.
   */
  private NugetAttributes createNugetAttributes(final Repository repository) {
    Integer queryCacheItemMaxAge = toInt(repository.getConfiguration()
        .attributes(NugetAttributes.NUGET_PROXY)
        .get(NugetAttributes.QUERY_CACHE_ITEM_MAX_AGE, Number.class));
    String nugetVersion = toString(repository.getConfiguration()
        .attributes(NugetAttributes.NUGET_PROXY)
        .get(NugetAttributes.NUGET_VERSION),
        NugetVersion.V3.toString());

    return new NugetAttributes(queryCacheItemMaxAge, NugetVersion.valueOf(nugetVersion));
  }
}

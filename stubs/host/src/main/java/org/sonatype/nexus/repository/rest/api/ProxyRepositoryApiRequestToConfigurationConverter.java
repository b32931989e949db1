/*
 * Stand-in for the host's repository REST conversion of proxy repositories: storage, cleanup, proxy, negative
 * cache, HTTP client, replication and the routing rule (named; an unknown name is refused).
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.HashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.model.ProxyRepositoryApiRequest;
import org.sonatype.nexus.repository.routing.RoutingRule;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

public class ProxyRepositoryApiRequestToConfigurationConverter<T extends ProxyRepositoryApiRequest>
    extends AbstractRepositoryApiRequestToConfigurationConverter<T>
{
  private final RoutingRuleStore routingRuleStore;

  public ProxyRepositoryApiRequestToConfigurationConverter(final RoutingRuleStore routingRuleStore) {
    this.routingRuleStore = routingRuleStore;
  }

  @Override
  public Configuration convert(final T request) {
    Configuration configuration = super.convert(request);
    storage(configuration, request.getStorage());
    cleanup(configuration, request.getCleanup());
    if (request.getProxy() != null) {
      NestedAttributesMap proxy = configuration.attributes("proxy");
      proxy.set("remoteUrl", request.getProxy().getRemoteUrl());
      proxy.set("contentMaxAge", request.getProxy().getContentMaxAge());
      proxy.set("metadataMaxAge", request.getProxy().getMetadataMaxAge());
    }
    if (request.getNegativeCache() != null) {
      NestedAttributesMap negativeCache = configuration.attributes("negativeCache");
      negativeCache.set("enabled", request.getNegativeCache().getEnabled());
      negativeCache.set("timeToLive", request.getNegativeCache().getTimeToLive());
    }
    if (request.getHttpClient() != null) {
      NestedAttributesMap httpclient = configuration.attributes("httpclient");
      httpclient.set("blocked", request.getHttpClient().getBlocked());
      httpclient.set("autoBlock", request.getHttpClient().getAutoBlock());
      if (request.getHttpClient().getConnection() != null) {
        httpclient.set("connection", new HashMap<>(request.getHttpClient().getConnection()));
      }
      if (request.getHttpClient().getAuthentication() != null) {
        httpclient.set("authentication", new HashMap<>(request.getHttpClient().getAuthentication()));
      }
    }
    if (request.getReplication() != null) {
      NestedAttributesMap replication = configuration.attributes("replication");
      replication.set("preemptivePullEnabled", request.getReplication().getPreemptivePullEnabled());
      replication.set("assetPathRegex", request.getReplication().getAssetPathRegex());
    }
    if (request.getRoutingRule() != null && !request.getRoutingRule().isBlank()) {
      RoutingRule rule = routingRuleStore.getByName(request.getRoutingRule());
      if (rule == null) {
        throw new IllegalArgumentException("Routing rule " + request.getRoutingRule() + " does not exist");
      }
      configuration.setRoutingRuleId(rule.id());
    }
    return configuration;
  }
}

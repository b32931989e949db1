/*
 * Converts Composer proxy repository API requests into repository configuration by reusing the
 * generic proxy conversion, passing the routing rule store through to it.
 */
package com.telralix.nexus.repository.composer.internal.rest;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.rest.api.ProxyRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new converter for each injection point rather than sharing
 * one singleton.
 */
@Component
@Scope("prototype")
public class ComposerProxyRepositoryApiRequestToConfigurationConverter
    extends ProxyRepositoryApiRequestToConfigurationConverter<ComposerProxyRepositoryApiRequest>
{
  @Inject
  public ComposerProxyRepositoryApiRequestToConfigurationConverter(final RoutingRuleStore routingRuleStore)
  {
    super(routingRuleStore);
  }
}

/*
 * Builds clients for the RM REST API from the connector's REST configuration.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Provides {@link RestClient} instances for use with the RM API.
 * 
 */
@Named
public class RestClientProvider
{
  private final NexusIDService idService;

  private final ClmConnector clmConnector;

  @Inject
  RestClientProvider(final NexusIDService idService, final ClmConnector clmConnector) {
    this.idService = idService;
    this.clmConnector = clmConnector;
  }

  /**
   * A new factory is built on each call, so each client uses the connector's configuration as read
   * at that moment, scoped to this instance's id and the given repository id.
   */
  public RestClient.Repository getRepositoryClient(final String repositoryId) {
    return new RestClientFactory()
        .forConfiguration(clmConnector.getRestConfiguration())
        .forRepository(idService.getNexusID(), repositoryId);
  }

  /**
   * Built the same way as the repository client but with no repository scope.
   */
  public RestClient.FirewallMigration getFirewallMigrationClient() {
    return new RestClientFactory()
        .forConfiguration(clmConnector.getRestConfiguration())
        .forFirewallMigration();
  }
}

package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RepositoryManagerType;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;

import java.io.IOException;

import org.sonatype.nexus.common.node.DeploymentAccess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST client provider.
 *
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RestClientProvider
{

  private final DeploymentAccess deploymentAccess;

  private final ClmConnector clmConnector;

  private final RestClientFactory restClientFactory;

  /**
   * Non-Spring constructor.
   *
   * @param restClientFactory REST client factory
   * @param deploymentAccess Nexus deployment access
   * @param clmConnector CLM connector configuration state
   */
  RestClientProvider(final RestClientFactory restClientFactory,
               final DeploymentAccess deploymentAccess,
               final ClmConnector clmConnector)
  {
    this.restClientFactory = Preconditions.checkNotNull(restClientFactory);
    this.deploymentAccess = Preconditions.checkNotNull(deploymentAccess);
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
  }

  /**
   * Spring uses this constructor, which creates its own RestClientFactory; the other constructor
   * takes the factory directly.
   */
  @Autowired
  RestClientProvider(final DeploymentAccess deploymentAccess,
               final ClmConnector clmConnector)
  {
    this(new RestClientFactory(), deploymentAccess, clmConnector);
  }

  /**
   * Gets Repository API of the REST client instance.
   *
   * @param repositoryName repository name
   * @return Repository API
   */
  public RestClient.Repository getRepositoryClient(final String repositoryName) {
    // Each call builds a client from the current connector configuration, so configuration changes
    // apply without recreating this provider. The client is bound to this deployment's id, the
    // given repository name and the NEXUS manager type.
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
                            .forRepository(deploymentAccess.getId(), repositoryName, RepositoryManagerType.NEXUS);
  }

  /**
   * Gets Firewall Migration API of the REST client instance.
   *
   * @return FirewallMigration API
   */
  public RestClient.FirewallMigration getFirewallMigrationClient() {
    // Built from the current configuration on every call, like the other client getters.
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
        .forFirewallMigration();
  }

  /**
   * Gets Base API of the REST client instance.
   * @return Base API
   */
  public RestClient.Base getBaseClient() {
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration());
  }

  /**
   * Returns server URL.
   *
   * @return server URL
   * @throws IOException if the server is not configured or issue with the configuration.
   */
  public String getServerUrl() throws IOException {
    // Validates first, so a missing or invalid configuration raises IOException instead of
    // returning a URL.
    restClientFactory.forConfiguration(clmConnector.getRestConfiguration()).validateConfiguration();
    return clmConnector.getRestConfiguration().getServerUrl();
  }
}

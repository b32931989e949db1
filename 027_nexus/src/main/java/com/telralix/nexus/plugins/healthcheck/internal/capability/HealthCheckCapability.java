/*
 * Ties the capability lifecycle to the task manager, the EULA service and the repository
 * configuration service. On creation it passes configuredForAll as both task manager arguments,
 * accepts the EULA if it was not yet accepted, and applies the trust store choice. Activation and
 * update reapply configuredForAll with false as the second argument, and update also reapplies the
 * trust store choice. Passivation and removal configure the tasks off, and removal also sets the
 * trust store flag to false. Prototype scope gives each capability instance its own object.
 */
package com.telralix.nexus.plugins.healthcheck.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.util.Map;

import org.sonatype.nexus.capability.CapabilitySupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("healthcheck")
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckCapability
    extends CapabilitySupport<HealthCheckConfiguration>
{

  private final HealthCheckTaskManager healthCheckTaskManager;

  private final EulaService eulaService;

  private final RepositoryHealthCheckConfigurationService configService;

  @Autowired
  public HealthCheckCapability(final HealthCheckTaskManager healthCheckTaskManager,
                               final EulaService eulaService,
                               final RepositoryHealthCheckConfigurationService configService) {
    this.healthCheckTaskManager = Preconditions.checkNotNull(healthCheckTaskManager);
    this.eulaService = Preconditions.checkNotNull(eulaService);
    this.configService = Preconditions.checkNotNull(configService);
  }

  @Override
  protected HealthCheckConfiguration createConfig(final Map<String, String> properties) {
    return new HealthCheckConfiguration(properties);
  }

  @Override
  protected void onUpdate(final HealthCheckConfiguration config) throws Exception {
    // Unlike onCreate, the second argument is always false here.
    healthCheckTaskManager.configure(config.isConfiguredForAll(), false);
    // The nullable value is passed through as it is, so an unset choice reaches the service as
    // null.
    configService.setUseTrustStore(config.getUseTrustStore());
  }

  @Override
  protected void onActivate(final HealthCheckConfiguration config) throws Exception {
    healthCheckTaskManager.configure(config.isConfiguredForAll(), false);
  }

  @Override
  protected void onPassivate(final HealthCheckConfiguration config) throws Exception {
    healthCheckTaskManager.configure(false, false);
  }

  @Override
  public void onCreate(final HealthCheckConfiguration config) throws Exception {
    healthCheckTaskManager.configure(config.isConfiguredForAll(), config.isConfiguredForAll());
    // This guard means an already accepted EULA is not accepted again on each creation.
    if (!eulaService.isEulaAccepted()) {
      eulaService.acceptEula();
    }
    configService.setUseTrustStore(config.getUseTrustStore());
  }

  @Override
  protected void onRemove(final HealthCheckConfiguration config) throws Exception {
    healthCheckTaskManager.configure(false, false);
    // Removal writes an explicit false rather than the unset null.
    configService.setUseTrustStore(false);
  }

  @Override
  protected String renderStatus() throws Exception {
    return decideStatus();
  }

  @Override
  protected String renderDescription() throws Exception {
    return decideStatus();
  }

  /**
   * Status and description share this text, for example "Configured for all supported
   * repositories: true".
   */
  private String decideStatus() {
    return "Configured for all supported repositories: " + getConfig().isConfiguredForAll();
  }
}

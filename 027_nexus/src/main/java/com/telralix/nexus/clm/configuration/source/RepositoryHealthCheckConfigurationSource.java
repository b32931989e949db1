/*
 * Connects the repository health check settings to instance configuration import and export under
 * the type id "repository_health_check", with persistence delegated to the configuration service.
 * Apply converts the incoming XO with toConfiguration and saves the result. Export loads the
 * current configuration and converts it back with from. Apart from the service it calls and the
 * conversions it uses, it follows the same steps as the firewall ignore-pattern source.
 */
package com.telralix.nexus.clm.configuration.source;

import com.telralix.nexus.clm.configuration.model.RepositoryHealthCheckConfigurationXO;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class RepositoryHealthCheckConfigurationSource
    extends AbstractConfigurationSource
{
  /**
   * This is the only collaborator, and it is used for both saving and loading.
   */
  private final RepositoryHealthCheckConfigurationService repositoryHealthCheckConfigurationService;

  @Autowired
  public RepositoryHealthCheckConfigurationSource(
      final RepositoryHealthCheckConfigurationService repositoryHealthCheckConfigurationService)
  {
    this.repositoryHealthCheckConfigurationService = repositoryHealthCheckConfigurationService;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfiguration) {
    // The lookup key matches getConfigurationTypeId. An entry of another XO type under this key
    // makes the cast throw.
    RepositoryHealthCheckConfigurationXO configXO = (RepositoryHealthCheckConfigurationXO) instanceConfiguration
        .getConfigurationXO("repository_health_check");

    // When the section is absent, nothing is saved and no status is reported. The current health
    // check configuration is left untouched.
    if (configXO != null) {
      repositoryHealthCheckConfigurationService.save(configXO.toConfiguration());
      // A successful save yields exactly one applied status.
      return List.of(getAppliedStatus(null));
    }
    else {
      return Collections.emptyList();
    }
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfiguration) {
    // Export always adds an entry, built from whatever the service loads at that moment.
    instanceConfiguration.addConfigurationXO(
        RepositoryHealthCheckConfigurationXO.from(repositoryHealthCheckConfigurationService.load()));
  }

  @Override
  public String getConfigurationTypeId() {
    return "repository_health_check";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return RepositoryHealthCheckConfigurationXO.class;
  }
}

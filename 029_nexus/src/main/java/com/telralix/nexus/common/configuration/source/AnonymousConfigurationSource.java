/*
 * Applies and exports the anonymous-access settings held by AnonymousManager, under the
 * "anonymous" key of an instance configuration. Import replaces the current settings with the
 * supplied ones and reports a single applied status. Export converts the manager's current
 * settings back into an XO.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.AnonymousConfigurationXO;

import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.security.anonymous.AnonymousManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies {@link AnonymousConfigurationXO} to the {@link AnonymousManager} and exports its current configuration
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class AnonymousConfigurationSource extends AbstractConfigurationSource {

  /**
   * The only state read or written; there is no other store.
   */
  private final AnonymousManager anonymousManager;

  @Autowired
  public AnonymousConfigurationSource(
      final AnonymousManager anonymousManager)
  {
    this.anonymousManager = anonymousManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The key matches getConfigurationTypeId() and the id the JSON deserializer dispatches on.
    final AnonymousConfigurationXO anonymousConfigurationXO =
        (AnonymousConfigurationXO) instanceConfigurationXO.getConfigurationXO("anonymous");

    if (anonymousConfigurationXO != null) {
      // The settings are replaced as a whole; there is no existence check, unlike the list-based
      // sources.
      anonymousManager.setConfiguration(anonymousConfigurationXO.toConfiguration());
      // A null detail is passed, so the status says only that the settings were applied.
      return List.of(getAppliedStatus(null));
    }

    // An absent section leaves the manager untouched and yields no status.
    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    instanceConfigurationXO.addConfigurationXO(AnonymousConfigurationXO.from(anonymousManager.getConfiguration()));
  }

  @Override
  public String getConfigurationTypeId() {
    return "anonymous";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return AnonymousConfigurationXO.class;
  }
}

/*
 * Transfers the stored security realm configuration between instances as a single "realm" entry.
 * Export loads the configuration from the realm configuration store and wraps it. Import converts
 * the entry back and saves it through the same store. Import returns one applied status when the
 * entry is present, and an empty list when it is not.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.RealmConfigurationXO;

import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.security.realm.RealmConfigurationStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class RealmConfigurationSource extends AbstractConfigurationSource {

  private final RealmConfigurationStore realmConfigurationStore;

  @Autowired
  public RealmConfigurationSource(
      final RealmConfigurationStore realmConfigurationStore) {
    this.realmConfigurationStore = realmConfigurationStore;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast assumes the entry under "realm" is a RealmConfigurationXO. Null means there is
    // nothing to apply.
    RealmConfigurationXO realmConfigurationXO = (RealmConfigurationXO) instanceConfigurationXO.getConfigurationXO(
        getConfigurationTypeId());

    if (realmConfigurationXO != null) {
      // Saved as converted, with no comparison against the current stored configuration. Any
      // exception from conversion or save goes to the caller instead of becoming a failed status.
      realmConfigurationStore.save(realmConfigurationXO.toConfiguration());

      return List.of(getAppliedStatus(null));
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export adds one entry on every call, built from what the store loads.
    instanceConfigurationXO.addConfigurationXO(RealmConfigurationXO.from(realmConfigurationStore.load()));
  }

  @Override
  public String getConfigurationTypeId() {
    return "realm";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return RealmConfigurationXO.class;
  }
}

/*
 * Links the stored firewall ignore patterns to instance configuration import and export under the
 * type id "firewall_ignore_patterns". On apply, it takes that entry from the incoming instance
 * configuration and saves its per-format regexps to the store. On export, it loads the store's
 * current map, wraps it in a data object and adds the converted XO. The injected store is the only
 * state, and both directions share it.
 */
package com.telralix.nexus.clm.configuration.source;

import com.telralix.nexus.clm.configuration.model.FirewallIgnorePatternsConfigurationXO;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsData;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsStore;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FirewallIgnorePatternsConfigurationSource
    extends AbstractConfigurationSource
{
  private final FirewallIgnorePatternsStore firewallIgnorePatternsStore;

  @Autowired
  public FirewallIgnorePatternsConfigurationSource(final FirewallIgnorePatternsStore firewallIgnorePatternsStore) {
    // A null store fails here with a NullPointerException, at construction, rather than on the
    // first apply or export.
    this.firewallIgnorePatternsStore = Objects.requireNonNull(firewallIgnorePatternsStore);
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfiguration) {
    // The key is the same string that getConfigurationTypeId returns. The cast assumes that any
    // entry under this key is this XO type, and any other type throws ClassCastException.
    FirewallIgnorePatternsConfigurationXO configXO = (FirewallIgnorePatternsConfigurationXO) instanceConfiguration
        .getConfigurationXO("firewall_ignore_patterns");

    // A missing section is not an error. Nothing is saved and an empty status list is returned, so
    // the stored patterns stay unchanged.
    if (configXO != null) {
      firewallIgnorePatternsStore.save(configXO.getRegexpsByFormat());
      return List.of(getAppliedStatus(null));
    }
    else {
      return Collections.emptyList();
    }
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfiguration) {
    // The XO is built from the data type, not from the raw map, so the loaded map is wrapped in a
    // fresh data object first.
    FirewallIgnorePatternsData configuration = new FirewallIgnorePatternsData();
    configuration.setRegexpsByFormat(firewallIgnorePatternsStore.load());

    instanceConfiguration.addConfigurationXO(FirewallIgnorePatternsConfigurationXO.from(configuration));
  }

  @Override
  public String getConfigurationTypeId() {
    return "firewall_ignore_patterns";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return FirewallIgnorePatternsConfigurationXO.class;
  }
}

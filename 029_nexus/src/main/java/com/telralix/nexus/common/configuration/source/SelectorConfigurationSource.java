/*
 * Imports content selectors from the "selector_list" section and exports every selector the
 * manager can browse. Each selector is created only when findByName returns an empty Optional.
 * Every entry produces a single applied, not-applied or failed status, and the stream continues
 * past failures.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.SelectorConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.selector.SelectorManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SelectorConfigurationSource
  extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(SelectorConfigurationSource.class);

  /**
   * Serves name lookups, creation and the export browse.
   */
  private final SelectorManager selectorManager;

  @Autowired
  public SelectorConfigurationSource(final SelectorManager selectorManager) {
    this.selectorManager = selectorManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast relies on the XO type registered for this id; null means the section is absent.
    SelectorConfigurationListXO deserializedSelectorConfigurationXOList =
      (SelectorConfigurationListXO) instanceConfigurationXO.getConfigurationXO("selector_list");

    // A missing section produces an empty status list.
    if (deserializedSelectorConfigurationXOList != null) {
      return deserializedSelectorConfigurationXOList.getSelectorConfigurationXOs()
        .stream()
        .flatMap(selectorConfigurationXO -> {

          try {
            // An existing selector with the same name is left unchanged and reported as not
            // applied.
            if (selectorManager.findByName(selectorConfigurationXO.getName()).isPresent()) {
              LOG.warn("configuration already exists {}", selectorConfigurationXO.getName());
              return Stream.of(getNotAppliedStatus(": " + selectorConfigurationXO.getName() + " already exists"));
            }

            // Creation happens only after the existence check, so no existing selector is
            // replaced.
            selectorManager.create(selectorConfigurationXO.toConfiguration());
            return Stream.of(getAppliedStatus(": " + selectorConfigurationXO.getName()));
          } catch (Exception e) {
            // Any exception, from the lookup or the create, becomes a failed status for this
            // selector only.
            LOG.error("Failed to create configuration: {}", selectorConfigurationXO.getName(), e);
            return Stream.of(getFailedStatus(": " + selectorConfigurationXO.getName() + " " + e.getMessage()));
          }
        })
        .toList();
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export wraps all selectors from browse into a single list object.
    instanceConfigurationXO.addConfigurationXO(SelectorConfigurationListXO.from(
      selectorManager.browse()));
  }

  @Override
  public String getConfigurationTypeId() {
    // Must match the key used when reading the section during apply.
    return "selector_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    // The class used to deserialize the "selector_list" section.
    return SelectorConfigurationListXO.class;
  }
}

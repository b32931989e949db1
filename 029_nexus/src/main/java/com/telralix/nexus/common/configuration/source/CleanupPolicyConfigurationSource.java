/*
 * Exports every stored cleanup policy as one "cleanupPolicy_list" entry. On import it creates each
 * listed policy whose name is not already stored, and never overwrites an existing one. Import
 * returns one status per listed policy: not applied when the name exists, applied when created,
 * and failed when the lookup or the add throws. The return is an empty list when the import
 * carries no cleanup policy entry.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.CleanupPolicyConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.cleanup.storage.CleanupPolicyStorage;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class CleanupPolicyConfigurationSource extends AbstractConfigurationSource {

  private final Logger LOG = LoggerFactory.getLogger(CleanupPolicyConfigurationSource.class);

  private final CleanupPolicyStorage cleanupPolicyStorage;

  @Autowired
  public CleanupPolicyConfigurationSource(final CleanupPolicyStorage cleanupPolicyStorage) {
    this.cleanupPolicyStorage = cleanupPolicyStorage;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast assumes the entry under this type id is a CleanupPolicyConfigurationListXO. A null
    // result means the import has nothing for this source.
    CleanupPolicyConfigurationListXO cleanupPolicyConfigurationListXO = (CleanupPolicyConfigurationListXO)instanceConfigurationXO.getConfigurationXO(getConfigurationTypeId());
    if (cleanupPolicyConfigurationListXO != null) {
      return cleanupPolicyConfigurationListXO.getCleanupPolicyConfigurationXOs().stream()
          .flatMap(cleanupPolicyConfigurationXO -> {
            try {
              // Existence is judged by name only. For example, importing "weekly" while "weekly"
              // is stored gives a not-applied status ending ": weekly already exists", and the
              // stored policy's settings are left as they were.
              if (cleanupPolicyStorage.get(cleanupPolicyConfigurationXO.getName()) != null) {
                LOG.warn("configuration already exists {}", cleanupPolicyConfigurationXO.getName());
                return Stream.of(getNotAppliedStatus(": " + cleanupPolicyConfigurationXO.getName() + " already exists"));
              }
              cleanupPolicyStorage.add(cleanupPolicyConfigurationXO.toConfiguration());
              return Stream.of(getAppliedStatus(": " + cleanupPolicyConfigurationXO.getName()));
            } catch (Exception e) {
              LOG.error("Failed to create configuration: {}", cleanupPolicyConfigurationXO.getName(), e);
              return Stream.of(getFailedStatus(": " + cleanupPolicyConfigurationXO.getName()
                  + " " + e.getMessage()));
            }
          })
          .toList();
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export always adds the entry, built from everything the storage returns, even when that is
    // nothing.
    instanceConfigurationXO.addConfigurationXO(
        CleanupPolicyConfigurationListXO.from(cleanupPolicyStorage.getAll()));
  }

  @Override
  public String getConfigurationTypeId() {
    return "cleanupPolicy_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return CleanupPolicyConfigurationListXO.class;
  }
}

/*
 * Imports routing rules from the "routingRule_list" section and exports all stored rules back.
 * Each rule is looked up by name and created only if the store returns null for that name. Every
 * rule yields exactly one applied, not-applied or failed status, and an error in one rule does not
 * stop the others.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.RoutingRuleConfigurationListXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class RoutingRuleConfigurationSource
  extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(RoutingRuleConfigurationSource.class);

  /**
   * Serves lookups, creation and the export listing.
   */
  private final RoutingRuleStore routingRuleStore;

  @Autowired
  public RoutingRuleConfigurationSource(final RoutingRuleStore routingRuleStore) {
    this.routingRuleStore = routingRuleStore;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast relies on the XO type registered for this id; null means the section is absent.
    RoutingRuleConfigurationListXO deserializedRoutingRuleConfigurationXOList =
      (RoutingRuleConfigurationListXO) instanceConfigurationXO.getConfigurationXO("routingRule_list");

    // A missing section returns an empty status list.
    if (deserializedRoutingRuleConfigurationXOList != null) {
      return deserializedRoutingRuleConfigurationXOList.getRoutingRuleConfigurationXOs()
        .stream()
        .flatMap(routingRuleConfigurationXO -> {
          try {
            // A rule whose name already exists is skipped and not updated.
            if (routingRuleStore.getByName(routingRuleConfigurationXO.getName()) != null) {
              LOG.warn("configuration already exists {}", routingRuleConfigurationXO.getName());
              return Stream.of(getNotAppliedStatus(": " + routingRuleConfigurationXO.getName() + " already exists"));
            }

            // The rule is stored only after the name check passes, so each name from the document
            // is created at most once per existing state.
            routingRuleStore.create(routingRuleConfigurationXO.toConfiguration());
            return Stream.of(getAppliedStatus(": " + routingRuleConfigurationXO.getName()));
          } catch (Exception e) {
            // Catching here turns any failure, including one from the lookup, into a failed status
            // for this rule alone, and the stream continues with the next.
            LOG.error("Failed to create configuration: {}", routingRuleConfigurationXO.getName(), e);
            return Stream.of(getFailedStatus(": " + routingRuleConfigurationXO.getName() + " " + e.getMessage()));
          }
        })
        .toList();
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export lists every rule in the store and wraps them in one list object.
    instanceConfigurationXO.addConfigurationXO(RoutingRuleConfigurationListXO.from(
      routingRuleStore.list()));
  }

  @Override
  public String getConfigurationTypeId() {
    // Must match the key read during apply.
    return "routingRule_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    // The type used to deserialize the "routingRule_list" section.
    return RoutingRuleConfigurationListXO.class;
  }
}

/*
 * Holds a list of routing-rule transfer objects as one configuration item whose type id is
 * TYPE_ID, and converts the whole list in both directions. from wraps each RoutingRule through
 * RoutingRuleConfigurationXO.from, and toConfiguration turns each element back through its own
 * toConfiguration, keeping list order. Equality and hash code depend only on the list.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.repository.routing.RoutingRule;

public class RoutingRuleConfigurationListXO
    implements ConfigurationXO
{
  public static final String TYPE_ID = "routingRule_list";

  /**
   * Starts empty so add works on a new instance. The setter stores the caller's list itself, and a
   * null set there makes add and toConfiguration throw.
   */
  private List<RoutingRuleConfigurationXO> routingRuleConfigurationXOs = new ArrayList<>();

  public List<RoutingRuleConfigurationXO> getRoutingRuleConfigurationXOs() {
    return routingRuleConfigurationXOs;
  }

  public void setRoutingRuleConfigurationXOs(List<RoutingRuleConfigurationXO> routingRuleConfigurationXOs) {
    this.routingRuleConfigurationXOs = routingRuleConfigurationXOs;
  }

  public void addRoutingRuleConfigurationXO(final RoutingRuleConfigurationXO routingRuleConfigurationXO) {
    routingRuleConfigurationXOs.add(routingRuleConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RoutingRuleConfigurationListXO that = (RoutingRuleConfigurationListXO) o;
    // List equality is order-sensitive, so the same rules in a different order are not equal.
    return Objects.equals(getRoutingRuleConfigurationXOs(), that.getRoutingRuleConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getRoutingRuleConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Builds a new list on each call, so an empty wrapper gives an empty list and callers never
   * share the backing list.
   */
  public List<RoutingRule> toConfiguration() {
    final List<RoutingRule> configurations = new ArrayList<>();

    routingRuleConfigurationXOs.forEach(routingRuleConfigurationXO ->
        configurations.add(routingRuleConfigurationXO.toConfiguration()));

    return configurations;
  }

  /**
   * An empty input gives an empty wrapper, and a null input throws at forEach.
   */
  public static RoutingRuleConfigurationListXO from(final List<RoutingRule> configurations) {
    RoutingRuleConfigurationListXO listXO = new RoutingRuleConfigurationListXO();

    configurations.forEach(configuration ->
        listXO.addRoutingRuleConfigurationXO(RoutingRuleConfigurationXO.from(configuration)));

    return listXO;
  }
}

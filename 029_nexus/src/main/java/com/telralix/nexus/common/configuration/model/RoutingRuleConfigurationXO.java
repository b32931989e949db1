package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.repository.routing.RoutingMode;
import org.sonatype.nexus.repository.routing.RoutingRule;

/**
 * Model for {@link RoutingRule}. The rule's id is left out: rules are matched by name across instances.
 */
public class RoutingRuleConfigurationXO
{
  private String name;

  private String description;

  private String mode;

  private List<String> matchers = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(final String mode) {
    this.mode = mode;
  }

  public List<String> getMatchers() {
    return matchers;
  }

  public void setMatchers(final List<String> matchers) {
    this.matchers = matchers;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RoutingRuleConfigurationXO that = (RoutingRuleConfigurationXO) o;
    return Objects.equals(getName(), that.getName()) &&
        Objects.equals(getDescription(), that.getDescription()) &&
        Objects.equals(getMode(), that.getMode()) &&
        Objects.equals(getMatchers(), that.getMatchers());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), getDescription(), getMode(), getMatchers());
  }

  /**
   * The mode must be a RoutingMode name, such as "BLOCK"; anything else throws.
   */
  public RoutingRule toConfiguration() {
    return new RoutingRule(getName(), getDescription(), RoutingMode.valueOf(getMode()), getMatchers());
  }

  public static RoutingRuleConfigurationXO from(final RoutingRule routingRule) {
    RoutingRuleConfigurationXO xo = new RoutingRuleConfigurationXO();
    xo.setName(routingRule.name());
    xo.setDescription(routingRule.description());
    xo.setMode(routingRule.mode().name());
    xo.setMatchers(new ArrayList<>(routingRule.matchers()));
    return xo;
  }
}

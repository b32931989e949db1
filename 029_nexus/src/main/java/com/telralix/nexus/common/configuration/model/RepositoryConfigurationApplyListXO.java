/*
 * Holds, in order, the repository configurations to apply, as a configuration item of type
 * "repository_list", and turns them into platform Configuration objects. toConfiguration hands
 * each entry to RepositoryConfigurationApplyXO.toConfiguration with the same RoutingRuleStore and
 * AttributeSecretsHelper, so secrets are imported and routing rules resolved for each repository
 * in turn.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

/**
 * Data model to hold a list of repository configurations to apply.
 */
public class RepositoryConfigurationApplyListXO implements ConfigurationXO
{
  /**
   * RepositoryConfigurationListXO uses the same value, so both list types share one type id.
   */
  public static final String TYPE_ID = "repository_list";

  /**
   * Starts as an empty ArrayList so entries can be added without first calling the setter; add
   * appends to whatever list was last set, so that list must accept additions.
   */
  private List<RepositoryConfigurationApplyXO> repositoryConfigurationXOs = new ArrayList<>();

  public List<RepositoryConfigurationApplyXO> getRepositoryConfigurationXOs() {
    return repositoryConfigurationXOs;
  }

  public void setRepositoryConfigurationXOs(final List<RepositoryConfigurationApplyXO> repositoryConfigurationXOs) {
    this.repositoryConfigurationXOs = repositoryConfigurationXOs;
  }

  public void addRepositoryConfigurationXO(final RepositoryConfigurationApplyXO repositoryConfigurationXO) {
    this.repositoryConfigurationXOs.add(repositoryConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RepositoryConfigurationApplyListXO that = (RepositoryConfigurationApplyListXO) o;
    return Objects.equals(getRepositoryConfigurationXOs(), that.getRepositoryConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getRepositoryConfigurationXOs());
  }

  /**
   * @return the type as a string to reference this configuration
   */
  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Produces one Configuration per entry in list order; an empty list yields an empty result.
   */
  public List<Configuration> toConfiguration(
      final RoutingRuleStore routingRuleStore,
      final AttributeSecretsHelper attributeSecretsHelper)
  {
    List<Configuration> configurations = new ArrayList<>();
    repositoryConfigurationXOs.forEach(repositoryConfigurationXO -> configurations.add(
        repositoryConfigurationXO.toConfiguration(routingRuleStore, attributeSecretsHelper)));
    return configurations;
  }
}

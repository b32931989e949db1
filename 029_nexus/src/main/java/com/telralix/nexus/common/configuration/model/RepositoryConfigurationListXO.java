/*
 * Collects exported repository configurations under the type id "repository_list". from builds the
 * list by passing each platform Configuration through RepositoryConfigurationXO.from with a shared
 * RoutingRuleStore and AttributeSecretsHelper, keeping the input order.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

/**
 * Data model to hold a list of repository configurations.
 */
public class RepositoryConfigurationListXO implements ConfigurationXO
{
  /**
   * Equal to the type id of RepositoryConfigurationApplyListXO.
   */
  public static final String TYPE_ID = "repository_list";

  /**
   * Initialized empty so that from can append entries directly.
   */
  private List<RepositoryConfigurationXO> repositoryConfigurationXOs = new ArrayList<>();

  public List<RepositoryConfigurationXO> getRepositoryConfigurationXOs() {
    return repositoryConfigurationXOs;
  }

  public void setRepositoryConfigurationXOs(final List<RepositoryConfigurationXO> repositoryConfigurationXOs) {
    this.repositoryConfigurationXOs = repositoryConfigurationXOs;
  }

  /**
   * Appends to the current list, which after setRepositoryConfigurationXOs is the caller's list
   * and must accept additions.
   */
  public void addRepositoryConfigurationXO(final RepositoryConfigurationXO repositoryConfigurationXO) {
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
    final RepositoryConfigurationListXO that = (RepositoryConfigurationListXO) o;
    // Equality depends on element order as well as on each element's equals.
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

  // This version of toConfiguration is not supported and always returns null
  public List<Configuration> toConfiguration() {
    return null;
  }

  public static RepositoryConfigurationListXO from(
      final RoutingRuleStore routingRuleStore,
      final AttributeSecretsHelper attributeSecretsHelper,
      final List<Configuration> configurations)
  {
    RepositoryConfigurationListXO listXO = new RepositoryConfigurationListXO();
    // An empty input list yields an empty model, and entries appear in the order of the input
    // list.
    configurations.forEach(configuration ->
        listXO.addRepositoryConfigurationXO(RepositoryConfigurationXO.from(routingRuleStore, attributeSecretsHelper, configuration)));
    return listXO;
  }
}

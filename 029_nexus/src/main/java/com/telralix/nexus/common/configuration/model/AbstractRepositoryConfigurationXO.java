package com.telralix.nexus.common.configuration.model;

import java.util.Map;
import java.util.Objects;

/**
 * Fields shared by the exported and the applied form of a repository configuration. The routing rule is held
 * by name, so it can be matched to a rule on another instance.
 */
public abstract class AbstractRepositoryConfigurationXO
{
  private Map<String, Map<String, Object>> attributes;

  private boolean online;

  private String recipeName;

  private String repositoryName;

  private String routingRule;

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public boolean isOnline() {
    return online;
  }

  public void setOnline(final boolean online) {
    this.online = online;
  }

  public String getRecipeName() {
    return recipeName;
  }

  public void setRecipeName(final String recipeName) {
    this.recipeName = recipeName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRoutingRule() {
    return routingRule;
  }

  public void setRoutingRule(final String routingRule) {
    this.routingRule = routingRule;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final AbstractRepositoryConfigurationXO that = (AbstractRepositoryConfigurationXO) o;
    return isOnline() == that.isOnline() &&
        Objects.equals(getAttributes(), that.getAttributes()) &&
        Objects.equals(getRecipeName(), that.getRecipeName()) &&
        Objects.equals(getRepositoryName(), that.getRepositoryName()) &&
        Objects.equals(getRoutingRule(), that.getRoutingRule());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getAttributes(), isOnline(), getRecipeName(), getRepositoryName(), getRoutingRule());
  }
}

/*
 * Stand-in for the host's stored repository configuration.
 */
package org.sonatype.nexus.repository.config.internal;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.config.Configuration;

public class ConfigurationData
    implements Configuration
{
  private String repositoryName;

  private String recipeName;

  private boolean online = true;

  private EntityId routingRuleId;

  private Map<String, Map<String, Object>> attributes = new HashMap<>();

  @Override
  public String getRepositoryName() {
    return repositoryName;
  }

  @Override
  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  @Override
  public String getRecipeName() {
    return recipeName;
  }

  @Override
  public void setRecipeName(final String recipeName) {
    this.recipeName = recipeName;
  }

  @Override
  public boolean isOnline() {
    return online;
  }

  @Override
  public void setOnline(final boolean online) {
    this.online = online;
  }

  @Override
  public EntityId getRoutingRuleId() {
    return routingRuleId;
  }

  @Override
  public void setRoutingRuleId(final EntityId routingRuleId) {
    this.routingRuleId = routingRuleId;
  }

  @Override
  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  @Override
  /**
   * Keeps a changeable copy of the attributes (their maps copied in turn), so that immutable maps can be given.
   */
  @SuppressWarnings("unchecked")
  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes == null ? null : (Map<String, Map<String, Object>>) (Map<String, ?>) copy(attributes);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> copy(final Map<String, ?> map) {
    Map<String, Object> copy = new java.util.HashMap<>();
    map.forEach((key, value) -> copy.put(key, value instanceof Map ? copy((Map<String, ?>) value) : value));
    return copy;
  }
}

/*
 * Stand-in for the host's repository API: a repository's configuration (recipe, online flag, routing rule and
 * the facets' attributes).
 */
package org.sonatype.nexus.repository.config;

import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;

public interface Configuration
{
  String getRepositoryName();

  /**
   * The id of the repository's configuration: the stand-in knows configurations by repository name.
   */
  default EntityId getRepositoryId() {
    return getRepositoryName() == null ? null : new DetachedEntityId(getRepositoryName());
  }

  void setRepositoryName(String repositoryName);

  String getRecipeName();

  void setRecipeName(String recipeName);

  boolean isOnline();

  void setOnline(boolean online);

  EntityId getRoutingRuleId();

  void setRoutingRuleId(EntityId routingRuleId);

  Map<String, Map<String, Object>> getAttributes();

  void setAttributes(Map<String, Map<String, Object>> attributes);

  /**
   * A copy to change (its attributes copied too); a change takes effect through the repository manager.
   */
  default Configuration copy() {
    org.sonatype.nexus.repository.config.internal.ConfigurationData copy =
        new org.sonatype.nexus.repository.config.internal.ConfigurationData();
    copy.setRepositoryName(getRepositoryName());
    copy.setRecipeName(getRecipeName());
    copy.setOnline(isOnline());
    copy.setRoutingRuleId(getRoutingRuleId());
    copy.setAttributes(getAttributes());
    return copy;
  }

  /**
   * The attributes of one facet (for example "storage"), made empty when absent.
   */
  default NestedAttributesMap attributes(final String key) {
    if (getAttributes() == null) {
      setAttributes(new java.util.HashMap<>());
    }
    return new NestedAttributesMap(key, getAttributes().computeIfAbsent(key, k -> new java.util.HashMap<>()));
  }
}

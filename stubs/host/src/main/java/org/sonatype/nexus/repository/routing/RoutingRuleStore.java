/*
 * Stand-in for the host's routing rule store: rules held in memory, given an id when created; names are unique.
 */
package org.sonatype.nexus.repository.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.springframework.stereotype.Component;

@Component
public class RoutingRuleStore
{
  private final Map<String, RoutingRule> rules = new ConcurrentSkipListMap<>();

  public List<RoutingRule> list() {
    return new ArrayList<>(rules.values());
  }

  public RoutingRule getByName(final String name) {
    return rules.get(name);
  }

  public RoutingRule getById(final String id) {
    return rules.values().stream().filter(rule -> rule.id().getValue().equals(id)).findFirst().orElse(null);
  }

  public RoutingRule create(final RoutingRule rule) {
    if (rule.name() == null || rule.mode() == null || rule.matchers() == null || rule.matchers().isEmpty()) {
      throw new IllegalArgumentException("A routing rule needs a name, a mode and at least one matcher");
    }
    rule.matchers().forEach(java.util.regex.Pattern::compile);
    rule.id(new DetachedEntityId(UUID.randomUUID().toString()));
    if (rules.putIfAbsent(rule.name(), rule) != null) {
      throw new IllegalArgumentException("Routing rule " + rule.name() + " already exists");
    }
    return rule;
  }
}

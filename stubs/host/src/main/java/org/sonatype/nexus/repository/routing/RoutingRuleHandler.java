/*
 * Stand-in for the host's routing rule handler: a repository with a routing rule refuses (403) the paths the
 * rule blocks (BLOCK: a matcher fits; ALLOW: none fits).
 */
package org.sonatype.nexus.repository.routing;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
public class RoutingRuleHandler
    implements Handler
{
  private final RoutingRuleStore routingRuleStore;

  public RoutingRuleHandler(final RoutingRuleStore routingRuleStore) {
    this.routingRuleStore = routingRuleStore;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    EntityId ruleId = context.getRepository().getConfiguration().getRoutingRuleId();
    RoutingRule rule = ruleId == null ? null : routingRuleStore.getById(ruleId.getValue());
    if (rule != null) {
      String path = context.getRequest().getPath();
      boolean matched = rule.matchers().stream().anyMatch(path::matches);
      if (matched == (rule.mode() == RoutingMode.BLOCK)) {
        return HttpResponses.forbidden("Routing rule " + rule.name() + " blocks " + path);
      }
    }
    return context.proceed();
  }
}

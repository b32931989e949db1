/*
 * Computes statistics on how roles from the "default" source nest inside each other and exposes
 * them as a cached metrics gauge. All roles are loaded into a directed graph with an edge from
 * each role to every role it contains. Per-role depth and reachable-breadth figures are then
 * reduced to maxima, averages and a role count. Any exception yields an empty map instead of
 * propagating to the metrics reader.
 */
package com.telralix.analytics.internal.security;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.graph.GraphUtil;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.authz.NoSuchAuthorizationManagerException;
import org.sonatype.nexus.security.role.Role;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true, cloud = true)
public class RoleAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  /**
   * Synthetic parent linked to every listed role so the graph has one entry point; nothing points
   * back at it, so it never appears in a role's reachable set.
   */
  private static final String ROOT_NODE = "!!ROOT!!";

  private static final String DEPTH = "depth";

  private static final String AVG_DEPTH = "avg_depth";

  private static final String MAX_DEPTH = "max_depth";

  // Number of children that can be reached from a node
  public static final String BREADTH = "reachable_breadth";

  public static final String AVG_BREADTH = "avg_breadth";

  public static final String MAX_BREADTH = "max_breadth";

  private final SecuritySystem securitySystem;

  @Autowired
  public RoleAnalytics(final SecuritySystem securitySystem) {
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
  }

  /**
   * The cached gauge keeps the returned map for five minutes, so reads within that window do not
   * rebuild the graph.
   */
  @CachedGauge(name="nexus.analytics.security_roles", absolute=true, timeout=5, timeoutUnit=TimeUnit.MINUTES)
  public Map<String, Object> getRoleAnalytics() {
    try {
      Set<Role> roles = securitySystem.listRoles("default");
      // Self-loops are refused, so a role that lists itself as a child makes putEdge throw, which
      // the generic catch below turns into an empty map.
      MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
      graph.addNode(ROOT_NODE);

      roles.forEach(role -> {
        graph.putEdge(ROOT_NODE, role.getRoleId());
        // Child ids missing from the listed set still become nodes, so they count toward a
        // parent's breadth but get no metrics of their own.
        role.getRoles().forEach(childId -> graph.putEdge(role.getRoleId(), childId));
      });

      Map<String, Map<String, Object>> roleAnalytics = new HashMap<>();

      // Breadth example: if A contains B and B contains C, A reaches {A, B, C} for 3, B reaches 2
      // and C reaches 1.
      roles.forEach(role -> {
        // Entries are keyed by role id, so two role objects with the same id share one entry and
        // the later one's values win.
        Map<String, Object> roleMetrics = roleAnalytics.computeIfAbsent(role.getRoleId(), k -> new HashMap<>());
        roleMetrics.put(DEPTH, GraphUtil.depth(graph, role.getRoleId(), 0));
        // reachable nodes includes the current node
        roleMetrics.put(BREADTH, Graphs.reachableNodes(graph, role.getRoleId()).size());
      });

      ImmutableMap.Builder<String, Object> analytics = ImmutableMap.builder();
      // With no roles every figure falls back to 0. Maxima are ints while averages are doubles, so
      // depths 1, 2 and 2 give max 2 and avg about 1.67.
      analytics.put(MAX_DEPTH, roleAnalytics.values().stream().mapToInt(s -> (int) s.get(DEPTH)).max().orElse(0));
      analytics.put(AVG_DEPTH, roleAnalytics.values().stream().mapToInt(s -> (int) s.get(DEPTH)).average().orElse(0));
      analytics.put(MAX_BREADTH, roleAnalytics.values().stream().mapToInt(s -> (int) s.get(BREADTH)).max().orElse(0));
      analytics.put(AVG_BREADTH,
          roleAnalytics.values().stream().mapToInt(s -> (int) s.get(BREADTH)).average().orElse(0));
      analytics.put("role_count", roles.size());

      return analytics.build();
    }
    catch (NoSuchAuthorizationManagerException e) {
      // A missing authorization manager is logged without a stack trace, while any other failure
      // below is logged with one.
      log.error("The DEFAULT security system was not found so we couldn't collect role analytics");
      return Collections.emptyMap();
    }
    catch (Exception e) {
      log.error("Unable to collect role analytics", e);
      return Collections.emptyMap();
    }
  }

}

package com.telralix.nexus.common.configuration.source;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import com.google.common.graph.Traverser;
import com.telralix.nexus.common.configuration.model.RoleConfigurationListXO;
import com.telralix.nexus.common.configuration.model.RoleConfigurationXO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Imports the "role_list" section. All references are checked first, then the batch is created
 * with referenced roles before the roles that contain them.
 */
@Component
@Scope("singleton")
public class RoleConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(RoleConfigurationSource.class);

  private static final String ROOT_NODE = "--root--";

  private final SecurityConfigurationManager securityConfigurationManager;

  @Autowired
  public RoleConfigurationSource(
      final SecurityConfigurationManager securityConfigurationManager)
  {
    this.securityConfigurationManager = securityConfigurationManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    RoleConfigurationListXO roleConfigurationListXO =
        (RoleConfigurationListXO) instanceConfigurationXO.getConfigurationXO("role_list");

    // A missing or empty section gives no statuses at all.
    if (roleConfigurationListXO == null || roleConfigurationListXO.getRoleConfigurationXOs().isEmpty()) {
      return Collections.emptyList();
    }

    List<ApplyStatusXO> results = new ArrayList<>();

    // A failure in validation or sorting creates no roles and adds one failed status. A failure
    // while creating a role only fails that role.
    try {
      // Validate dependencies
      List<RoleConfigurationXO> roles = roleConfigurationListXO.getRoleConfigurationXOs();
      validateRoleDependencies(roles);

      // Sort roles by dependencies (topological sort)
      List<RoleConfigurationXO> sortedRoles = sortRolesByDependencies(roles);

      // Create roles in dependency order
      createRolesInOrder(sortedRoles, results);
    } catch (Exception e) {
      LOG.error("Failed to apply role configuration", e);
      results.add(getFailedStatus(": " + e.getMessage()));
    }

    return results;
  }

  /**
   * Validates that all role dependencies can be resolved, either within the configuration
   * or from roles that already exist.
   *
   * @param roles list of role configurations to validate
   */
  private void validateRoleDependencies(List<RoleConfigurationXO> roles) {
    // References to roles in this batch pass even when they are not yet in the database, because
    // they are created first.
    Set<String> rolesInJson = roles.stream()
        .map(RoleConfigurationXO::getId)
        .collect(Collectors.toSet());

    for (RoleConfigurationXO role : roles) {
      for (String childRoleId : role.getRoles()) {
        // A role that lists itself passes this check, since its own id is in the set. The graph
        // then rejects the self-loop, so the whole import fails.
        if (!rolesInJson.contains(childRoleId) && !roleExists(childRoleId)) {
          throw new InvalidConfigurationException(
              "Role '" + role.getId() + "' references role '" + childRoleId +
                  "' which does not exist in the configuration or database");
        }
      }
    }
  }

  /**
   * Sorts roles using topological sort to ensure dependencies are created before dependent roles.
   *
   * @param roles list of roles to sort
   * @return sorted list of roles
   */
  private List<RoleConfigurationXO> sortRolesByDependencies(List<RoleConfigurationXO> roles) {
    // Duplicate role ids make toMap throw, which fails the whole import through the outer catch.
    Map<String, RoleConfigurationXO> roleMap = roles.stream()
        .collect(Collectors.toMap(RoleConfigurationXO::getId, r -> r));

    // Build directed graph: parent depends on children
    // Edges point FROM parent TO child (parent references child)
    MutableGraph<String> graph = GraphBuilder.directed()
        .allowsSelfLoops(false)
        .build();

    // Add virtual root node that connects to all roles
    graph.addNode(ROOT_NODE);

    // The root only exists so that every batch role can be reached from one start node. If a child
    // appears after its parent in the list, its root edge stays, but post-order still visits each
    // node once, with children first.
    for (RoleConfigurationXO role : roles) {
      // Connect root to all roles (initially)
      graph.putEdge(ROOT_NODE, role.getId());

      for (String childRoleId : role.getRoles()) {
        // Only add edge if child role is in the current batch
        // (references to existing roles don't need to be in the graph)
        if (roleMap.containsKey(childRoleId)) {
          // Edge from parent to child
          graph.putEdge(role.getId(), childRoleId);
          // Remove root edge - the child is reached through its parent
          graph.removeEdge(ROOT_NODE, childRoleId);
        }
      }
    }

    // Check for cycles
    if (Graphs.hasCycle(graph)) {
      // A cycle has no creation order. The root only has outgoing edges, so it can never be part
      // of one.
      throw new InvalidConfigurationException(
          "Cannot create roles due to circular dependencies in configuration");
    }

    // Perform depth-first post-order traversal (children before parents)
    return StreamSupport.stream(
            Traverser.forGraph(graph).depthFirstPostOrder(ROOT_NODE).spliterator(), false)
        .map(roleMap::get)
        .filter(Objects::nonNull) // Filter out root node and any non-role entries
        .toList();
  }

  /**
   * Creates roles in the provided order (leaf roles first, parent roles last).
   *
   * @param sortedRoles list of roles in dependency order
   * @param results output list to track apply status
   */
  private void createRolesInOrder(List<RoleConfigurationXO> sortedRoles, List<ApplyStatusXO> results) {
    for (RoleConfigurationXO roleXO : sortedRoles) {
      // Existence is checked again at creation time. A role already in the database is reported as
      // not applied and is not updated.
      if (roleExists(roleXO.getId())) {
        LOG.debug("Role already exists: {}", roleXO.getId());
        results.add(getNotAppliedStatus(": " + roleXO.getId() + " already exists"));
        continue;
      }

      try {
        CRole role = roleXO.toConfiguration();
        securityConfigurationManager.createRole(role);
        results.add(getAppliedStatus(": " + roleXO.getId()));
        LOG.debug("Created role: {}", roleXO.getId());
      } catch (Exception e) {
        LOG.error("Failed to create role: {}", roleXO.getId(), e);
        results.add(getFailedStatus(": " + roleXO.getId() + " " + e.getMessage()));
      }
    }
  }

  /**
   * Checks if a role already exists.
   *
   * @param roleId the role ID to check
   * @return true if the role exists, false otherwise
   */
  private boolean roleExists(String roleId) {
    try {
      // Only NoSuchRoleException means the role is absent. Any other exception from readRole
      // propagates to the caller.
      securityConfigurationManager.readRole(roleId);
      return true;
    } catch (NoSuchRoleException e) {
      return false;
    }
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    instanceConfigurationXO.addConfigurationXO(
        RoleConfigurationListXO.from(securityConfigurationManager.listRoles()));
  }

  @Override
  public String getConfigurationTypeId() {
    // This must match the key read in doApplyToInstance.
    return "role_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return RoleConfigurationListXO.class;
  }
}

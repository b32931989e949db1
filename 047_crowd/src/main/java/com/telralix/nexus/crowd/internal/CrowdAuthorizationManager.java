/*
 * Presents Crowd groups as read-only Nexus roles for the Crowd realm, fetching them on each call
 * through the client that Crowd supplies. Each group name becomes one role whose id, name and
 * description are all that name, with source Crowd. Nothing is asked of Crowd unless Crowd reports
 * it is enabled. Listing fails soft with an empty set, while a single lookup fails with an
 * exception. Privilege lookups return null or empty and never reach Crowd.
 */
package com.telralix.nexus.crowd.internal;

import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.enterprise.inject.Typed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.security.authz.AbstractReadOnlyAuthorizationManager;
import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.sonatype.nexus.security.role.Role;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link AuthorizationManager} which maps Crowd groups to Nexus roles.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
@Typed(AuthorizationManager.class)
@Qualifier(CrowdConstants.CROWD_REALM_NAME)
public class CrowdAuthorizationManager extends AbstractReadOnlyAuthorizationManager {
  private static final Logger log = LoggerFactory.getLogger(CrowdAuthorizationManager.class);

  @VisibleForTesting
  protected static final Property<Boolean> ACTIVE = new PropertyImpl<>("active", Boolean.class);

  private final Crowd crowd;

  @Inject
  public CrowdAuthorizationManager(final Crowd crowd) {
    this.crowd = Preconditions.checkNotNull(crowd);
  }

  @Override
  public String getSource() {
    return CrowdConstants.CROWD_USER_SOURCE;
  }

  @Override
  public Set<Role> listRoles() {
    if (crowd.isEnabled()) {
      try {
        CrowdClient client = crowd.client();
        TermRestriction<Boolean> enabledUsers = new TermRestriction<>(ACTIVE, MatchMode.EXACTLY_MATCHES, true);
        // Start index 0 and limit Integer.MAX_VALUE ask for every matching group name in one
        // request.
        List<String> groupNames = client.searchGroupNames(enabledUsers, 0, Integer.MAX_VALUE);
        return convertToRoles(groupNames);
      }
      catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.error("Unable to list roles", e);
        }
        else {
          log.error("Unable to list roles due to {}/{}", e.getClass().getName(), e.getMessage());
        }
      }
    }
    else {
      log.debug("Crowd client is not enabled.");
    }

    return Collections.emptySet();
  }

  @Override
  public Role getRole(final String roleId) throws NoSuchRoleException {
    if (crowd.isEnabled()) {
      try {
        CrowdClient client = crowd.client();
        // The role id comes from the group's own name rather than from roleId as passed. Any
        // exception here, whether Crowd lacks the group or the call fails, surfaces as
        // NoSuchRoleException with the cause attached.
        Group group = client.getGroup(roleId);
        return convertToRole(group.getName());
      }
      catch (Exception e) {
        throw new NoSuchRoleException(roleId, e);
      }
    }

    // Disabled Crowd is reported as a state error, not as an unknown role, so callers catching
    // only NoSuchRoleException will see it propagate.
    throw new IllegalStateException("Crowd client is not enabled.");
  }

  @Override
  public Set<Privilege> listPrivileges() {
      return null;
  }

  @Override
  public Privilege getPrivilege(String privilegeId) throws NoSuchPrivilegeException {
      return null;
  }

  @Override
  public Privilege getPrivilegeByName(String privilegeName) throws NoSuchPrivilegeException {
      return null;
  }

  @Override
  public List<Privilege> getPrivileges(Set<String> privilegeIds) {
      return Collections.emptyList();
  }

  @Override
  public String getRealmName() {
    return CrowdConstants.CROWD_REALM_NAME;
  }

  /**
   * Convert a list of group names to roles.
   */
  private Set<Role> convertToRoles(final List<String> names) {
    // Iterables.transform gives a lazy view that is copied into the HashSet right away, so the
    // name list is read only once.
    return Sets.newHashSet(Iterables.transform(names, new Function<String, Role>()
    {
      @Override
      public Role apply(final String input) {
        return convertToRole(input);
      }
    }));
  }

  /**
   * Convert a group name to a role.
   */
  private Role convertToRole(final String name) {
    Role role = new Role();
    role.setRoleId(name);
    role.setName(name);
    role.setDescription(name);
    role.setReadOnly(true);
    role.setSource(getSource());
    return role;
  }
}

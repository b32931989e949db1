/*
 * Read-only authorization manager for the source "OAuth2", whose roles exist only as ids. Listing
 * roles returns nothing, while getRole builds a read-only role for any id, using the id as its
 * name and description. Privileges are never supplied, and single privilege lookups return null
 * instead of throwing NoSuchPrivilegeException.
 */
package com.telralix.nexus.oauth2.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.authz.AbstractReadOnlyAuthorizationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Read-only OAuth2 Authorization Manager: roles are built on demand from their ids and no privileges are provided.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Qualifier("OAuth2")
@Singleton
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OAuth2AuthorizationManager
    extends AbstractReadOnlyAuthorizationManager
{
  @Override
  public String getSource() {
    return "OAuth2";
  }

  @Override
  public Set<Role> listRoles() {
    return Collections.emptySet();
  }

  @Override
  public Role getRole(final String roleId) {
    // This never fails and never checks that the role exists: any string, including an empty one,
    // yields a role.
    var role = new Role();
    role.setRoleId(roleId);
    role.setName(roleId);
    role.setDescription(roleId);
    role.setReadOnly(true);
    role.setSource(getSource());
    return role;
  }

  @Override
  public Set<Privilege> listPrivileges() {
    return Set.of();
  }

  @Override
  public Privilege getPrivilege(final String privilegeId) throws NoSuchPrivilegeException {
    // Callers must handle null here, since the declared exception is never thrown.
    return null;
  }

  @Override
  public Privilege getPrivilegeByName(final String privilegeName) throws NoSuchPrivilegeException {
    return null;
  }

  @Override
  public List<Privilege> getPrivileges(final Set<String> privilegeIds) {
    return List.of();
  }

  @Override
  public String getRealmName() {
    // AbstractOidcFilter looks for this string among the active realms to decide whether OIDC
    // handling is on.
    return "OAuth2Realm";
  }
}

/*
 * Stand-in for the host's security system: permission checks of principals through the security manager, and
 * users looked up in the default users of the security configuration, then in each user source; roles and
 * privileges of the default source from the security configuration, of the others from their authorization
 * managers.
 */
package org.sonatype.nexus.security;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.security.authz.NoSuchAuthorizationManagerException;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.Privilege;
import org.sonatype.nexus.security.role.Role;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecuritySystem
{
  private final SecurityConfiguration securityConfiguration;

  private final ObjectProvider<UserManager> userManagers;

  public SecuritySystem(final SecurityConfiguration securityConfiguration, final ObjectProvider<UserManager> userManagers) {
    this.securityConfiguration = securityConfiguration;
    this.userManagers = userManagers;
  }

  public boolean isPermitted(final PrincipalCollection principals, final String permission) {
    return SecurityUtils.getSecurityManager().isPermitted(principals, permission);
  }

  public User getUser(final String userId) throws UserNotFoundException {
    CUser local = securityConfiguration.getUser(userId);
    if (local != null) {
      User user = new User();
      user.setUserId(local.getId());
      user.setFirstName(local.getFirstName());
      user.setLastName(local.getLastName());
      user.setEmailAddress(local.getEmail());
      user.setSource(SecurityConfiguration.DEFAULT_SOURCE);
      // Every user found in the security configuration comes out active here and with no roles
      // set, whatever that user holds in storage. The host's security system keeps a stored user's
      // status as it is and adds the roles mapped to that user.
      user.setStatus(UserStatus.active);
      return user;
    }
    List<UserManager> managers = userManagers.orderedStream().toList();
    for (UserManager manager : managers) {
      try {
        return manager.getUser(userId);
      }
      catch (UserNotFoundException e) {
        // try the next source
      }
    }
    throw new UserNotFoundException(userId);
  }

  private ObjectProvider<AuthorizationManager> authorizationManagers;

  @Autowired
  public void setAuthorizationManagers(final ObjectProvider<AuthorizationManager> authorizationManagers) {
    this.authorizationManagers = authorizationManagers;
  }

  /**
   * The user of the current request, null when nobody is logged in.
   */
  @javax.annotation.Nullable
  public User currentUser() throws UserNotFoundException {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    return principal == null ? null : getUser(principal.toString());
  }

  public Set<Role> listRoles(final String source) throws NoSuchAuthorizationManagerException {
    if (SecurityConfiguration.DEFAULT_SOURCE.equals(source)
        && securityConfiguration instanceof SecurityConfigurationManager manager) {
      return manager.listRoles().stream().map(SecuritySystem::toRole).collect(Collectors.toSet());
    }
    return authorizationManagers.orderedStream().filter(manager -> manager.getSource().equals(source)).findFirst()
        .orElseThrow(() -> new NoSuchAuthorizationManagerException("No authorization manager of source " + source))
        .listRoles();
  }

  public Set<Privilege> listPrivileges() {
    Set<Privilege> privileges = new HashSet<>();
    if (securityConfiguration instanceof SecurityConfigurationManager manager) {
      manager.listPrivileges().stream().map(SecuritySystem::toPrivilege).forEach(privileges::add);
    }
    authorizationManagers.orderedStream().forEach(manager -> privileges.addAll(manager.listPrivileges()));
    return privileges;
  }

  private static Role toRole(final CRole stored) {
    Role role = new Role();
    role.setRoleId(stored.getId());
    role.setName(stored.getName());
    role.setDescription(stored.getDescription());
    role.setSource(SecurityConfiguration.DEFAULT_SOURCE);
    role.setRoles(new HashSet<>(stored.getRoles()));
    role.setPrivileges(new HashSet<>(stored.getPrivileges()));
    return role;
  }

  private static Privilege toPrivilege(final CPrivilege stored) {
    Privilege privilege = new Privilege();
    privilege.setId(stored.getId());
    privilege.setName(stored.getName());
    privilege.setType(stored.getType());
    privilege.setProperties(stored.getProperties());
    return privilege;
  }

  /**
   * The authorization manager of the source; that of the default source works on the security configuration.
   */
  public AuthorizationManager getAuthorizationManager(final String source) throws NoSuchAuthorizationManagerException {
    if (SecurityConfiguration.DEFAULT_SOURCE.equals(source)
        && securityConfiguration instanceof SecurityConfigurationManager manager) {
      return new org.sonatype.nexus.security.internal.SecurityConfigurationAuthorizationManager(manager);
    }
    return authorizationManagers.orderedStream().filter(manager -> manager.getSource().equals(source)).findFirst()
        .orElseThrow(() -> new NoSuchAuthorizationManagerException("No authorization manager of source " + source));
  }
}

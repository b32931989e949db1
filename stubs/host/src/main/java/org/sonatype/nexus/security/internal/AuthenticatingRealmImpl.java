/*
 * Stand-in for the host's default realm: authenticates the users of the security configuration by their
 * password hash and grants the permissions of their roles' privileges (wildcard "pattern", "domain" and
 * "actions" as nexus:<domain>:<actions>, or a repository privilege's "format", "repository" and "actions" as
 * nexus:<type>:<format>:<repository>:<actions>), roles nested in roles included.
 */
package org.sonatype.nexus.security.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.config.CPrivilege;
import org.sonatype.nexus.security.config.CRole;
import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.CUserRoleMapping;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfigurationManager;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.springframework.stereotype.Component;

/**
 * Authenticates users of the security configuration by matching the password against the stored
 * hash. Caching is off, so each authorization is rebuilt from the user's default-source role
 * mapping, nested roles included, with each privilege turned into a string permission.
 */
@Component
public class AuthenticatingRealmImpl
    extends AuthorizingRealm
{
  public static final String NAME = "NexusAuthenticatingRealm";

  private final SecurityConfiguration securityConfiguration;

  private final SecurityConfigurationManager securityConfigurationManager;

  public AuthenticatingRealmImpl(
      final SecurityConfiguration securityConfiguration,
      final SecurityConfigurationManager securityConfigurationManager,
      final PasswordService passwordService)
  {
    this.securityConfiguration = securityConfiguration;
    this.securityConfigurationManager = securityConfigurationManager;
    PasswordMatcher matcher = new PasswordMatcher();
    matcher.setPasswordService(passwordService);
    setCredentialsMatcher(matcher);
    setAuthenticationCachingEnabled(false);
    setAuthorizationCachingEnabled(false);
    setName(NAME);
  }

  @Override
  public boolean supports(final AuthenticationToken token) {
    return token instanceof UsernamePasswordToken;
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    String userId = ((UsernamePasswordToken) token).getUsername();
    CUser user = securityConfiguration.getUser(userId);
    if (user == null || !CUser.STATUS_ACTIVE.equals(user.getStatus())) {
      throw new AuthenticationException("No active user " + userId);
    }
    return new SimpleAuthenticationInfo(userId, user.getPassword(), getName());
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
    CUserRoleMapping mapping = securityConfiguration.getUserRoleMapping(
        (String) principals.getPrimaryPrincipal(), SecurityConfiguration.DEFAULT_SOURCE);
    if (mapping == null) {
      return info;
    }
    Set<String> seen = new HashSet<>();
    Deque<String> pending = new ArrayDeque<>(mapping.getRoles());
    while (!pending.isEmpty()) {
      String roleId = pending.pop();
      // Skips a role already seen, so a role mapped twice, or roles that contain each other, are
      // expanded once and the walk ends.
      if (!seen.add(roleId)) {
        continue;
      }
      try {
        CRole role = securityConfigurationManager.readRole(roleId);
        info.addRole(roleId);
        pending.addAll(role.getRoles());
        role.getPrivileges().forEach(privilegeId -> addPermission(info, privilegeId));
      }
      catch (NoSuchRoleException e) {
        // a role removed since it was mapped grants nothing
      }
    }
    return info;
  }

  private void addPermission(final SimpleAuthorizationInfo info, final String privilegeId) {
    try {
      CPrivilege privilege = securityConfigurationManager.readPrivilege(privilegeId);
      String pattern = privilege.getProperty("pattern");
      if (pattern == null && privilege.getProperty("domain") != null) {
        // Domain "repository-admin" with actions "read" gives "nexus:repository-admin:read"; a set
        // pattern wins over this form and the repository one.
        pattern = "nexus:" + privilege.getProperty("domain") + ":" + privilege.getProperty("actions");
      }
      if (pattern == null && privilege.getProperty("repository") != null) {
        pattern = String.join(":", "nexus", privilege.getType(), privilege.getProperty("format"),
            privilege.getProperty("repository"), privilege.getProperty("actions"));
      }
      if (pattern != null) {
        info.addStringPermission(pattern);
      }
    }
    catch (NoSuchPrivilegeException e) {
      // a privilege removed since it was granted grants nothing
    }
  }
}

/*
 * Stand-in for the host's security configuration store: users, roles and privileges held in memory and kept in
 * the document store (as the server's bean), starting
 * with the privilege nx-all (every permission), the roles nx-admin and nx-anonymous, and the users admin
 * (password from the setting nexus.security.adminPassword) and anonymous.
 */
package org.sonatype.nexus.security.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.authc.credential.PasswordService;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.role.NoSuchRoleException;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MemorySecurityConfiguration
    implements SecurityConfiguration, SecurityConfigurationManager
{
  private final Map<String, CPrivilege> privileges = new ConcurrentHashMap<>();

  private final Map<String, CRole> roles = new ConcurrentHashMap<>();

  private final Map<String, CUser> users = new ConcurrentHashMap<>();

  private final Map<String, Set<String>> userRoles = new ConcurrentHashMap<>();

  /**
   * An empty configuration, for example the privileges a plugin contributes.
   */
  public MemorySecurityConfiguration() {
  }

  @Autowired
  public MemorySecurityConfiguration(
      final PasswordService passwordService,
      @Value("${nexus.security.adminPassword:admin123}") final String adminPassword)
  {
    CPrivilege all = new CPrivilege();
    all.setId("nx-all");
    all.setName("nx-all");
    all.setDescription("All permissions");
    all.setType("wildcard");
    all.getProperties().put("pattern", "nexus:*");
    createPrivilege(all);
    createRole(role("nx-admin", "Administrator Role", Set.of("nx-all")));
    createRole(role("nx-anonymous", "Anonymous Role", Set.of()));
    addUser(user("admin", passwordService.encryptPassword(adminPassword)), Set.of("nx-admin"));
    addUser(user("anonymous", passwordService.encryptPassword(java.util.UUID.randomUUID().toString())),
        Set.of("nx-anonymous"));
  }

  private static CRole role(final String id, final String description, final Set<String> privileges) {
    CRole role = new CRole();
    role.setId(id);
    role.setName(id);
    role.setDescription(description);
    role.setPrivileges(new HashSet<>(privileges));
    return role;
  }

  private static CUser user(final String id, final String password) {
    CUser user = new CUser();
    user.setId(id);
    user.setFirstName(id);
    user.setLastName("User");
    user.setEmail(id + "@example.org");
    user.setStatus(CUser.STATUS_ACTIVE);
    user.setPassword(password);
    return user;
  }

  public void addPrivilege(final CPrivilege privilege) {
    createPrivilege(privilege);
  }

  /**
   * Adds the privileges the plugins contribute (those with ids not yet known).
   */
  @Autowired(required = false)
  public void setContributors(final List<SecurityContributor> contributors) {
    for (SecurityContributor contributor : contributors) {
      if (contributor.getContribution() instanceof SecurityConfigurationManager contribution) {
        contribution.listPrivileges().forEach(privilege -> privileges.putIfAbsent(privilege.getId(), privilege));
      }
    }
  }

  @Override
  public List<CPrivilege> listPrivileges() {
    return new ArrayList<>(privileges.values());
  }

  @Override
  public CPrivilege readPrivilege(final String id) {
    CPrivilege privilege = privileges.get(id);
    if (privilege == null) {
      throw new NoSuchPrivilegeException(id);
    }
    return privilege;
  }

  @Override
  public void createPrivilege(final CPrivilege privilege) {
    if (privileges.putIfAbsent(privilege.getId(), privilege) != null) {
      throw new IllegalArgumentException("Privilege " + privilege.getId() + " already exists");
    }
    keep(PRIVILEGE, privilege.getId(), privilege);
  }

  @Override
  public List<CRole> listRoles() {
    return new ArrayList<>(roles.values());
  }

  @Override
  public CRole readRole(final String id) {
    CRole role = roles.get(id);
    if (role == null) {
      throw new NoSuchRoleException(id);
    }
    return role;
  }

  @Override
  public void createRole(final CRole role) {
    role.getPrivileges().forEach(this::readPrivilege);
    role.getRoles().forEach(this::readRole);
    if (roles.putIfAbsent(role.getId(), role) != null) {
      throw new IllegalArgumentException("Role " + role.getId() + " already exists");
    }
    keep(ROLE, role.getId(), role);
  }

  @Override
  public List<CUser> getUsers() {
    return new ArrayList<>(users.values());
  }

  @Override
  public CUser getUser(final String id) {
    return users.get(id);
  }

  @Override
  public void addUser(final CUser user, final Set<String> roleIds) {
    roleIds.forEach(this::readRole);
    if (users.putIfAbsent(user.getId(), user) != null) {
      throw new IllegalArgumentException("User " + user.getId() + " already exists");
    }
    userRoles.put(user.getId(), new HashSet<>(roleIds));
    keep(USER, user.getId(), user);
    keep(USER_ROLES, user.getId(), userRoles.get(user.getId()));
  }

  @Override
  public boolean removeUserRoleMapping(final String userId, final String source) {
    // Role mappings are kept only for the source "default" here: for any other source,
    // getUserRoleMapping gives null and removal gives false. The host also keeps mappings that
    // give roles to users of other sources.
    boolean removed = DEFAULT_SOURCE.equals(source) && userRoles.remove(userId) != null;
    if (removed && documents != null) {
      documents.delete(USER_ROLES, userId);
    }
    return removed;
  }

  @Override
  public CUserRoleMapping getUserRoleMapping(final String userId, final String source) {
    Set<String> mapped = userRoles.get(userId);
    return DEFAULT_SOURCE.equals(source) && mapped != null ? new CUserRoleMapping(userId, source, mapped) : null;
  }

  private static final String PRIVILEGE = "security.privilege";

  private static final String ROLE = "security.role";

  private static final String USER = "security.user";

  private static final String USER_ROLES = "security.userRoles";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept privileges, roles, users and role mappings over those made at start.
   */
  @Autowired(required = false)
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    privileges.putAll(documents.browse(PRIVILEGE, CPrivilege.class));
    roles.putAll(documents.browse(ROLE, CRole.class));
    users.putAll(documents.browse(USER, CUser.class));
    documents.browse(USER_ROLES, HashSet.class)
        .forEach((userId, roleIds) -> userRoles.put(userId, roleIds));
    this.documents = documents;
  }

  private void keep(final String kind, final String id, final Object document) {
    if (documents != null) {
      documents.save(kind, id, document);
    }
  }

  private void forget(final String kind, final String id) {
    if (documents != null) {
      documents.delete(kind, id);
    }
  }

  @Override
  public void updatePrivilege(final CPrivilege privilege) {
    readPrivilege(privilege.getId());
    privileges.put(privilege.getId(), privilege);
    keep(PRIVILEGE, privilege.getId(), privilege);
  }

  @Override
  public void deletePrivilege(final String id) {
    if (privileges.remove(id) == null) {
      throw new NoSuchPrivilegeException(id);
    }
    roles.values().forEach(role -> {
      if (role.getPrivileges().remove(id)) {
        keep(ROLE, role.getId(), role);
      }
    });
    forget(PRIVILEGE, id);
  }

  @Override
  public CRole newRole() {
    return new CRole();
  }

  @Override
  public void updateRole(final CRole role) {
    readRole(role.getId());
    role.getPrivileges().forEach(this::readPrivilege);
    role.getRoles().forEach(this::readRole);
    roles.put(role.getId(), role);
    keep(ROLE, role.getId(), role);
  }

  @Override
  public CUser newUser() {
    return new CUser();
  }

  @Override
  public List<CUser> listUsers() {
    return getUsers();
  }

  @Override
  public CUser readUser(final String id) throws UserNotFoundException {
    CUser user = users.get(id);
    if (user == null) {
      throw new UserNotFoundException(id);
    }
    return user;
  }

  @Override
  public void createUser(final CUser user, final Set<String> roleIds) {
    addUser(user, roleIds);
  }

  @Override
  public void updateUser(final CUser user) throws UserNotFoundException {
    readUser(user.getId());
    users.put(user.getId(), user);
    keep(USER, user.getId(), user);
  }

  @Override
  public void deleteUser(final String id) throws UserNotFoundException {
    if (users.remove(id) == null) {
      throw new UserNotFoundException(id);
    }
    userRoles.remove(id);
    forget(USER, id);
    forget(USER_ROLES, id);
  }
}

/*
 * Stand-in for the older host's security model: a role, made of privileges and other roles (by id).
 */
package org.sonatype.security.model;

import java.util.ArrayList;
import java.util.List;

public class CRole
{
  private final List<String> privileges = new ArrayList<>();

  private final List<String> roles = new ArrayList<>();

  public List<String> getPrivileges() {
    return privileges;
  }

  public List<String> getRoles() {
    return roles;
  }

  private String id;

  private String name;

  private String description;

  private int sessionTimeout;

  private boolean readOnly;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public int getSessionTimeout() {
    return sessionTimeout;
  }

  public void setSessionTimeout(final int sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Replaces the privileges (by id) of the role; null leaves it none.
   */
  public void setPrivileges(final List<String> privilegeIds) {
    privileges.clear();
    if (privilegeIds != null) {
      privileges.addAll(privilegeIds);
    }
  }

  /**
   * Replaces the roles (by id) the role contains; null leaves it none.
   */
  public void setRoles(final List<String> roleIds) {
    roles.clear();
    if (roleIds != null) {
      roles.addAll(roleIds);
    }
  }

  public void removePrivilege(final String privilegeId) {
    privileges.remove(privilegeId);
  }

  public void addPrivilege(final String privilegeId) {
    privileges.add(privilegeId);
  }
}

/*
 * Stand-in for the host's security model: a role, holding privileges and other roles.
 */
package org.sonatype.nexus.security.config;

import java.util.HashSet;
import java.util.Set;

public class CRole
{
  private String id;

  private String name;

  private String description;

  private Set<String> privileges = new HashSet<>();

  private Set<String> roles = new HashSet<>();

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

  public Set<String> getPrivileges() {
    return privileges;
  }

  public void setPrivileges(final Set<String> privileges) {
    this.privileges = privileges;
  }

  public Set<String> getRoles() {
    return roles;
  }

  public void setRoles(final Set<String> roles) {
    this.roles = roles;
  }

  private boolean readOnly;

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }
}

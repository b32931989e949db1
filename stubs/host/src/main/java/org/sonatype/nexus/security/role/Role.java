/*
 * Stand-in for the host's authorization API: a role of a role source.
 */
package org.sonatype.nexus.security.role;

public class Role
{
  private String roleId;

  private String name;

  private String description;

  private String source;

  private boolean readOnly;

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(final String roleId) {
    this.roleId = roleId;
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

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  private java.util.Set<String> roles = new java.util.HashSet<>();

  private java.util.Set<String> privileges = new java.util.HashSet<>();

  public java.util.Set<String> getRoles() {
    return roles;
  }

  public void setRoles(final java.util.Set<String> roles) {
    this.roles = roles;
  }

  public java.util.Set<String> getPrivileges() {
    return privileges;
  }

  public void setPrivileges(final java.util.Set<String> privileges) {
    this.privileges = privileges;
  }
}

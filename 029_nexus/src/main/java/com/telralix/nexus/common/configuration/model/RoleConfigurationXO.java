package com.telralix.nexus.common.configuration.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.sonatype.nexus.security.config.CRole;

/**
 * Model for {@link CRole}: a role with the ids of its privileges and of the roles it contains.
 */
public class RoleConfigurationXO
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

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RoleConfigurationXO that = (RoleConfigurationXO) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(getName(), that.getName()) &&
        Objects.equals(getDescription(), that.getDescription()) &&
        Objects.equals(getPrivileges(), that.getPrivileges()) &&
        Objects.equals(getRoles(), that.getRoles());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getName(), getDescription(), getPrivileges(), getRoles());
  }

  /**
   * Null privilege or role sets become empty ones, so the role holds nothing rather than null.
   */
  public CRole toConfiguration() {
    CRole role = new CRole();
    role.setId(getId());
    role.setName(getName());
    role.setDescription(getDescription());
    role.setPrivileges(getPrivileges() == null ? new HashSet<>() : new HashSet<>(getPrivileges()));
    role.setRoles(getRoles() == null ? new HashSet<>() : new HashSet<>(getRoles()));
    return role;
  }

  public static RoleConfigurationXO from(final CRole role) {
    RoleConfigurationXO xo = new RoleConfigurationXO();
    xo.setId(role.getId());
    xo.setName(role.getName());
    xo.setDescription(role.getDescription());
    xo.setPrivileges(new HashSet<>(role.getPrivileges()));
    xo.setRoles(new HashSet<>(role.getRoles()));
    return xo;
  }
}

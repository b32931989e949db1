/*
 * Holds role definitions as a configuration item of type "role_list" and converts them to and from
 * the platform's list of CRole. Each role maps to one RoleConfigurationXO, the conversion of each
 * role is delegated in both directions, and list order is kept.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.security.config.CRole;

/**
 * Data model to hold a list of role configurations.
 */
public class RoleConfigurationListXO implements ConfigurationXO
{
  public static final String TYPE_ID = "role_list";

  /**
   * Starts empty so that from can append without first calling the setter; add appends to whatever
   * list was last set.
   */
  private List<RoleConfigurationXO> roleConfigurationXOs = new ArrayList<>();

  public List<RoleConfigurationXO> getRoleConfigurationXOs() {
    return roleConfigurationXOs;
  }

  public void setRoleConfigurationXOs(final List<RoleConfigurationXO> roleConfigurationXOs) {
    this.roleConfigurationXOs = roleConfigurationXOs;
  }

  public void addRoleConfigurationXO(final RoleConfigurationXO roleConfigurationXO) {
    this.roleConfigurationXOs.add(roleConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final RoleConfigurationListXO that = (RoleConfigurationListXO) o;
    return Objects.equals(getRoleConfigurationXOs(), that.getRoleConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getRoleConfigurationXOs());
  }

  /**
   * @return the type as a string to reference this configuration
   */
  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Returns a new list on each call with one CRole per entry, in order; an empty model gives an
   * empty list.
   */
  public List<CRole> toConfiguration() {
    List<CRole> configurations = new ArrayList<>();
    roleConfigurationXOs.forEach(roleConfigurationXO -> configurations.add(roleConfigurationXO.toConfiguration()));
    return configurations;
  }

  /**
   * An empty input yields a model with an empty list.
   */
  public static RoleConfigurationListXO from(final List<CRole> configurations) {
    RoleConfigurationListXO listXO = new RoleConfigurationListXO();
    configurations.forEach(configuration ->
        listXO.addRoleConfigurationXO(RoleConfigurationXO.from(configuration)));
    return listXO;
  }
}

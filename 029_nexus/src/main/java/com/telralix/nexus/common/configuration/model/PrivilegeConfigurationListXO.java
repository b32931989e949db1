/*
 * Wraps a list of privilege XOs so that a list of CPrivilege records can travel as one
 * configuration item with the type id "privilege_list". from converts each CPrivilege through
 * PrivilegeConfigurationXO.from, and toConfiguration converts each element back; both keep list
 * order. Equality compares the lists element by element, in order.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.security.config.CPrivilege;

/**
 * PrivilegeConfigurationListXO is an XO for List&lt;CPrivilege&gt;
 *
 * @see CPrivilege
 */
public class PrivilegeConfigurationListXO implements ConfigurationXO {

  /**
   * Starts as an empty ArrayList so addPrivilegeConfigurationXO works on a new object;
   * setPrivilegeConfigurationXOs stores the caller's list itself, so later adds go into that list.
   */
  private List<PrivilegeConfigurationXO> privilegeConfigurationXOs = new ArrayList<>();

  public List<PrivilegeConfigurationXO> getPrivilegeConfigurationXOs() {
    return privilegeConfigurationXOs;
  }

  public void setPrivilegeConfigurationXOs(final List<PrivilegeConfigurationXO> privilegeConfigurationXOs) {
    this.privilegeConfigurationXOs = privilegeConfigurationXOs;
  }

  public void addPrivilegeConfigurationXO(final PrivilegeConfigurationXO privilegeConfigurationXO) {
    this.privilegeConfigurationXOs.add(privilegeConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PrivilegeConfigurationListXO that = (PrivilegeConfigurationListXO) o;
    // List equality is order-sensitive, so the same privileges in a different order make two
    // objects unequal.
    return Objects.equals(getPrivilegeConfigurationXOs(), that.getPrivilegeConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getPrivilegeConfigurationXOs());
  }

  public static final String TYPE_ID = "privilege_list";

  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Creates a list of {@link CPrivilege} from this {@link PrivilegeConfigurationListXO}
   *
   * @return list of privilege configurations
   */
  public List<CPrivilege> toConfiguration() {
    // Always returns a new list, which is empty when the XO holds no privileges.
    List<CPrivilege> configurations = new ArrayList<>();
    this.privilegeConfigurationXOs.forEach(privilegeConfigurationXO ->
        configurations.add(privilegeConfigurationXO.toConfiguration()));
    return configurations;
  }

  /**
   * Creates a xo instance from the internal list of configuration representation
   *
   * @param configurations list of internal representations
   * @return list of xos representation
   */
  public static PrivilegeConfigurationListXO from(final List<CPrivilege> configurations) {
    PrivilegeConfigurationListXO listXO = new PrivilegeConfigurationListXO();
    // configurations must not be null; an empty list yields an XO whose list is empty.
    configurations.forEach(configuration -> listXO.addPrivilegeConfigurationXO(PrivilegeConfigurationXO.from(configuration)));
    return listXO;
  }
}

/*
 * Wraps a list of SAML user configuration objects under the type id samluser_list, so import and
 * export can carry them as one ConfigurationXO. from turns persisted SamlUser records into list
 * elements one by one, and toConfiguration turns each element back into a SamlUser in the same
 * order.
 */
package com.telralix.nexus.saml.configuration.model;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

public class SamlUserConfigurationListXO implements ConfigurationXO
{
  /**
   * This is the key under which the list is stored and looked up in an instance configuration, and
   * the user configuration source uses the same constant.
   */
  public static final String TYPE_ID = "samluser_list";

  private List<SamlUserConfigurationXO> samlUserConfigurationXOs;

  public SamlUserConfigurationListXO() {
    // The list starts empty, so add and toConfiguration work without a prior setter call.
    samlUserConfigurationXOs = new ArrayList<>();
  }

  public List<SamlUserConfigurationXO> getSamlUserConfigurationXOs() {
    return samlUserConfigurationXOs;
  }

  public void setSamlUserConfigurationXOs(final List<SamlUserConfigurationXO> samlUserConfigurationXOs) {
    // The given list is stored without copying, so later adds change the caller's list, and a null
    // list makes add and toConfiguration throw.
    this.samlUserConfigurationXOs = samlUserConfigurationXOs;
  }

  public void addSamlUserConfigurationXO(final SamlUserConfigurationXO samlUserConfigurationXO) {
    samlUserConfigurationXOs.add(samlUserConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SamlUserConfigurationListXO that = (SamlUserConfigurationListXO) o;
    return Objects.equals(getSamlUserConfigurationXOs(), that.getSamlUserConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getSamlUserConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public List<SamlUser> toConfiguration() {
    final List<SamlUser> configurations = new ArrayList<>();
    samlUserConfigurationXOs.forEach(samlUserConfigurationXO -> {
      configurations.add(samlUserConfigurationXO.toConfiguration());
    });
    return configurations;
  }

  public static SamlUserConfigurationListXO from(final List<SamlUser> configurations) {
    // Null input gives null output, while an empty list gives a wrapper with an empty list.
    if (configurations == null) {
      return null;
    }

    final SamlUserConfigurationListXO listXO = new SamlUserConfigurationListXO();
    configurations.forEach(configuration -> {
      listXO.addSamlUserConfigurationXO(SamlUserConfigurationXO.from(configuration));
    });
    return listXO;
  }
}

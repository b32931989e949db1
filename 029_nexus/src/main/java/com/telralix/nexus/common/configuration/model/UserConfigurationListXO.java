/*
 * Groups user entries as one configuration item of type TYPE_ID and converts them to and from
 * CUser records. Converting out needs a PasswordService and a SecretsService, and converting in
 * needs the SecurityConfiguration. Each of these is handed unchanged to every UserConfigurationXO
 * call, one element at a time in list order.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.shiro.authc.credential.PasswordService;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.SecurityConfiguration;

public class UserConfigurationListXO
        implements ConfigurationXO
{
  public static final String TYPE_ID = "user_list";

  /**
   * Starts empty so addUserConfigurationXO works on a new instance, and the setter stores the
   * caller's list by reference.
   */
  private List<UserConfigurationXO> userConfigurationXOs = new ArrayList<>();

  public List<UserConfigurationXO> getUserConfigurationXOs() {
    return userConfigurationXOs;
  }

  public void setUserConfigurationXOs(List<UserConfigurationXO> userConfigurationXOs) {
    this.userConfigurationXOs = userConfigurationXOs;
  }

  public void addUserConfigurationXO(final UserConfigurationXO userConfigurationXO) {
    userConfigurationXOs.add(userConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final UserConfigurationListXO that = (UserConfigurationListXO) o;
    return Objects.equals(getUserConfigurationXOs(), that.getUserConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getUserConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Both services are shared by all elements. An empty list returns an empty result without
   * touching either service.
   */
  public List<CUser> toConfiguration(final PasswordService passwordService, final SecretsService secretsService) {
    final List<CUser> configurations = new ArrayList<>();

    userConfigurationXOs.forEach(userConfigurationXO -> configurations.add(userConfigurationXO.toConfiguration(passwordService, secretsService)));

    return configurations;
  }

  /**
   * An empty list yields an empty wrapper, and a null list throws at forEach.
   */
  public static UserConfigurationListXO from(final List<CUser> configurations, final SecurityConfiguration securityConfiguration) {
    UserConfigurationListXO listXO = new UserConfigurationListXO();

    configurations.forEach(configuration -> listXO.addUserConfigurationXO(UserConfigurationXO.from(configuration, securityConfiguration)));

    return listXO;
  }
}

/*
 * Stand-in for the host's configuration import API: a whole instance configuration, one section per type id.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InstanceConfigurationXO
{
  private List<ConfigurationXO> configurationXOs = new ArrayList<>();

  public List<ConfigurationXO> getConfigurationXOs() {
    return configurationXOs;
  }

  public void setConfigurationXOs(final List<ConfigurationXO> configurationXOs) {
    this.configurationXOs = configurationXOs;
  }

  /**
   * Adds a section, replacing the one of the same type; a null section (nothing to export) is ignored.
   */
  public void addConfigurationXO(final ConfigurationXO configurationXO) {
    if (configurationXO != null) {
      configurationXOs.removeIf(xo -> xo != null
          && Objects.equals(xo.getConfigurationTypeId(), configurationXO.getConfigurationTypeId()));
      configurationXOs.add(configurationXO);
    }
  }

  public ConfigurationXO getConfigurationXO(final String configurationTypeId) {
    return configurationXOs.stream()
        .filter(xo -> xo != null && configurationTypeId.equals(xo.getConfigurationTypeId()))
        .findFirst()
        .orElse(null);
  }
}

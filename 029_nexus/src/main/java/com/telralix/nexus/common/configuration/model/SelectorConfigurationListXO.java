/*
 * Carries a list of selector transfer objects as a single configuration item of type TYPE_ID. from
 * builds one SelectorConfigurationXO per SelectorConfiguration in input order, and toConfiguration
 * converts each element back into a new list, so an empty wrapper yields an empty list. equals and
 * hashCode look only at the list.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.selector.SelectorConfiguration;

public class SelectorConfigurationListXO
        implements ConfigurationXO
{
  public static final String TYPE_ID = "selector_list";

  /**
   * Starts as an empty list so addSelectorConfigurationXO can append right after construction.
   * setSelectorConfigurationXOs keeps the given list by reference, so later changes the caller
   * makes to it show here.
   */
  private List<SelectorConfigurationXO> selectorConfigurationXOs = new ArrayList<>();

  public List<SelectorConfigurationXO> getSelectorConfigurationXOs() {
    return selectorConfigurationXOs;
  }

  public void setSelectorConfigurationXOs(List<SelectorConfigurationXO> selectorConfigurationXOs) {
    this.selectorConfigurationXOs = selectorConfigurationXOs;
  }

  public void addSelectorConfigurationXO(final SelectorConfigurationXO selectorConfigurationXO) {
    selectorConfigurationXOs.add(selectorConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SelectorConfigurationListXO that = (SelectorConfigurationListXO) o;
    return Objects.equals(getSelectorConfigurationXOs(), that.getSelectorConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getSelectorConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * A fresh list is built on every call, and each element is converted on its own.
   */
  public List<SelectorConfiguration> toConfiguration() {
    final List<SelectorConfiguration> configurations = new ArrayList<>();

    selectorConfigurationXOs.forEach(selectorConfigurationXO ->
            configurations.add(selectorConfigurationXO.toConfiguration()));

    return configurations;
  }

  /**
   * Passing a null list throws at forEach.
   */
  public static SelectorConfigurationListXO from(final List<SelectorConfiguration> configurations) {
    SelectorConfigurationListXO listXO = new SelectorConfigurationListXO();

    configurations.forEach(configuration ->
            listXO.addSelectorConfigurationXO(SelectorConfigurationXO.from(configuration)));

    return listXO;
  }
}

/*
 * Wraps a list of capability transfer objects built from capability references for export, and
 * reports TYPE_ID as its configuration type. from turns each reference into a
 * CapabilityConfigurationXO, passing the shared AttributeSecretsHelper along and keeping input
 * order.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.configuration.model.ConfigurationXO;

/**
 * Wrapper class to allow list of resources to be stored in a single key value
 */
public class CapabilityConfigurationListXO implements ConfigurationXO {

  public static final String TYPE_ID = "capability_list";

  private List<CapabilityConfigurationXO> capabilityConfigurationXOs = new ArrayList<>();

  public List<CapabilityConfigurationXO> getCapabilityConfigurationXOs() {
    return this.capabilityConfigurationXOs;
  }

  public void setCapabilityConfigurationXOs(final List<CapabilityConfigurationXO> capabilityConfigurationXOs) {
    this.capabilityConfigurationXOs = capabilityConfigurationXOs;
  }

  public void addCapabilityConfigurationXO(CapabilityConfigurationXO capabilityConfigurationXO) {
    this.capabilityConfigurationXOs.add(capabilityConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CapabilityConfigurationListXO that = (CapabilityConfigurationListXO) o;
    // Equal only when both lists hold equal elements in the same order.
    return Objects.equals(getCapabilityConfigurationXOs(), that.getCapabilityConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getCapabilityConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  public static CapabilityConfigurationListXO from(
      List<? extends CapabilityReference> capabilityReferences,
      AttributeSecretsHelper attributeSecretsHelper)
  {
    // Unlike the blob store wrapper, there is no null check on the input list: a null list makes
    // forEach throw NullPointerException, and a null reference inside it becomes a null element.
    CapabilityConfigurationListXO listXO = new CapabilityConfigurationListXO();
    capabilityReferences.forEach(
        capabilityReference -> listXO.addCapabilityConfigurationXO(
            CapabilityConfigurationXO.from(capabilityReference, attributeSecretsHelper)));

    return listXO;
  }

}

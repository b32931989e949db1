/*
 * Wraps a list of cleanup policy transfer objects and converts between it and a list of
 * CleanupPolicy objects, element by element and in order, through CleanupPolicyConfigurationXO's
 * from and toConfiguration. Neither direction uses a secrets helper.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.configuration.model.ConfigurationXO;

/**
 * Wrapper class to allow list of resources to be stored in a single key value
 */
public class CleanupPolicyConfigurationListXO implements ConfigurationXO {

  public static final String TYPE_ID = "cleanupPolicy_list";

  /**
   * Starts empty and mutable so from can add to it straight after construction.
   */
  private List<CleanupPolicyConfigurationXO> cleanupPolicyConfigurationXOs = new ArrayList<>();

  public List<CleanupPolicyConfigurationXO> getCleanupPolicyConfigurationXOs() {
    return this.cleanupPolicyConfigurationXOs;
  }

  public void setCleanupPolicyConfigurationXOs(final List<CleanupPolicyConfigurationXO> cleanupPolicyConfigurationXOs) {
    this.cleanupPolicyConfigurationXOs = cleanupPolicyConfigurationXOs;
  }

  public void addCleanupPolicyConfigurationXO(CleanupPolicyConfigurationXO cleanupPolicyConfigurationXO) {
    this.cleanupPolicyConfigurationXOs.add(cleanupPolicyConfigurationXO);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CleanupPolicyConfigurationListXO that = (CleanupPolicyConfigurationListXO) o;
    // Equal only when both lists hold equal elements in the same order.
    return Objects.equals(getCleanupPolicyConfigurationXOs(), that.getCleanupPolicyConfigurationXOs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getCleanupPolicyConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Builds a new list on each call, with one entry per stored element in the same order.
   */
  public List<CleanupPolicy> toConfiguration() {
    List<CleanupPolicy> configurations = new ArrayList<>();
    cleanupPolicyConfigurationXOs.forEach(cleanupPolicyConfigurationXO ->
        configurations.add(cleanupPolicyConfigurationXO.toConfiguration())
    );

    return configurations;
  }

  public static CleanupPolicyConfigurationListXO from(List<CleanupPolicy> configurations) {
    // The input list must not be null: there is no guard, so forEach on null throws
    // NullPointerException.
    CleanupPolicyConfigurationListXO listXO = new CleanupPolicyConfigurationListXO();
    configurations.forEach(
        configuration -> listXO.addCleanupPolicyConfigurationXO(CleanupPolicyConfigurationXO.from(configuration)));

    return listXO;
  }

}

/*
 * Sorts per-configuration apply results into three lists by status: applied, not applied and
 * failed. Callers add results one at a time or as a batch, and the getters return the live lists
 * rather than copies.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.configuration.model.ApplyStatusXO;

public class ConfigurationApplyResponseXO {

  private List<ApplyStatusXO> appliedConfigurations = new ArrayList<>();
  private List<ApplyStatusXO> notAppliedConfigurations = new ArrayList<>();
  private List<ApplyStatusXO> failedConfigurations = new ArrayList<>();

  public List<ApplyStatusXO> getAppliedConfigurations() {
    return appliedConfigurations;
  }

  public void setAppliedConfigurations(final List<ApplyStatusXO> appliedConfigurations) {
    this.appliedConfigurations = appliedConfigurations;
  }

  public List<ApplyStatusXO> getNotAppliedConfigurations() {
    return notAppliedConfigurations;
  }

  public void setNotAppliedConfigurations(final List<ApplyStatusXO> notAppliedConfigurations) {
    this.notAppliedConfigurations = notAppliedConfigurations;
  }

  public List<ApplyStatusXO> getFailedConfigurations() {
    return failedConfigurations;
  }

  public void setFailedConfigurations(final List<ApplyStatusXO> failedConfigurations) {
    this.failedConfigurations = failedConfigurations;
  }

  public void addAppliedConfiguration(final ApplyStatusXO configuration) {
    // The status picks the target list; any status outside the three cases throws
    // IllegalArgumentException, and a null status throws NullPointerException from the enum
    // switch.
    switch (configuration.getStatus()) {
      case APPLIED:
        appliedConfigurations.add(configuration);
        break;
      case NOT_APPLIED:
        notAppliedConfigurations.add(configuration);
        break;
      case FAILED:
        failedConfigurations.add(configuration);
        break;
      default:
        throw new IllegalArgumentException("Unknown ApplyStatus: " + configuration.getStatus());
    }
  }

  public void addAppliedConfigurations(final List<ApplyStatusXO> configurations) {
    // Items are added one by one, so if an item throws, the items before it stay added and the
    // rest are skipped.
    for (ApplyStatusXO configuration : configurations) {
      addAppliedConfiguration(configuration);
    }
  }
}
